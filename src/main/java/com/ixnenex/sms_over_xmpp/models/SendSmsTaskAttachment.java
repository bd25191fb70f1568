/*
 * Empty model class with no fields or methods, so instances hold no state.
 */
package com.ixnenex.sms_over_xmpp.models;

public class SendSmsTaskAttachment {

}
