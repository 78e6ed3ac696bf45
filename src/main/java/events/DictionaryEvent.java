/*
 * Event with no fields, whose class alone carries the message.
 */
package events;

public final class DictionaryEvent {
}
