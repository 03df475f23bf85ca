package org.ellaria.confluence.dynamictable.model;

/**
 * One row of a dynamic table: its unique name and its cells.
 */
public class Row
{

    /**
     * The rows of a table are looked up and moved by this name.
     */
    protected String name;

    /**
     * May be null until a title row fits the row.
     */
    protected String[] cells;

    public Row(String name, String[] cells)
    {
        this.name = name;
        this.cells = cells;
    }

    public String getName()
    {
        return name;
    }

    public String[] getCells()
    {
        return cells;
    }

    public void setCells(String[] cells)
    {
        this.cells = cells;
    }
}
