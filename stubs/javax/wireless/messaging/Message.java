/*
 * Stand-in for the wireless messaging API (JSR 120), which no registry serves: a message that a
 * MessageConnection makes and sends.
 */
package javax.wireless.messaging;

/**
 * Unlike the JSR 120 Message, declares no methods such as getAddress.
 */
public interface Message {
}
