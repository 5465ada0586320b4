/*
 * Defines the event id constant for the custom theme event.
 */
package com.valriza.event;

public class EventConstants {

	public static final String EVENT_ID_CUSTOM_THEME = "0001";
}
