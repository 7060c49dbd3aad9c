/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.belrelio.gpss.system;

class SocketProcessorImpl$1
{

}
