package com.elvatro;

/**
 * Defines list items
 */
public class ListItem
{
    /**
     * -1 means no row at that position. 0–3 are entries and 4–7 are headers.
     */
    public int type = -1;
    public Object item;
}
