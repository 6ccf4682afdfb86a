package com.fr.stable.fun;

/**
 * A text-message service that a plug-in adds, registered under the tag "SMSServiceProvider".
 */
public interface SMSServiceProvider {
}
