package com.samsung.dcm.documents;

import java.util.List;

/**
 * For documents that carry a list of linked calendar events.
 */
public interface IContainingEventData {

    /*
     * Link the current object with the EventData list event
     */
    public void setEvents(List<EventData>  events);

    /*
     * Return the connected events
     */
    public List<EventData> getEvents();

}
