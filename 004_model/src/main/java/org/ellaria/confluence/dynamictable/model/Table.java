package org.ellaria.confluence.dynamictable.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the metadata of a dynamic table, including all cells.
 *
 */
public class Table
{

    protected String name;

    protected String title;

    protected Row titleRow;

    /**
     * Transient so the synchronized wrapper is never serialized itself; rowList carries the rows
     * instead and readResolve rebuilds this field.
     */
    protected transient List<Row> rows = Collections.synchronizedList(new ArrayList<Row>());

    protected List<Row> rowList;

    public Table() { super();}

    /**
     * Create a new table with the given name.
     * 
     * @param name
     *            the unique table key.
     */
    public Table(String name) {
        this();
        setName(name);
    }

    public Object readResolve()
    {
        // Wraps the deserialized rowList, so that list becomes the backing store; a missing
        // rowList yields an empty table rather than a null rows field.
        rows = Collections.synchronizedList(rowList == null ? new ArrayList<Row>() : rowList);
        return this;
    }

    public void prepareToSerialize()
    {
        // Snapshot copy taken before serializing; without this call rowList keeps whatever it held
        // at the last save or load.
        rowList = new ArrayList<Row>(rows);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public List<Row> getRows()
    {
        return rows;
    }

    public void setRows(List<Row> rows)
    {
        this.rows = rows;
    }

    public int getTotalRows() {
        return rows.size();
    }

    /**
     *  Add a row at the end.
     * @param row the new row to add.
     */
    public void addRow(Row row)
    {
        rows.add(row);
    }

    /**
     * Get the row with the given name or null if no such row exists.
     * 
     * @param rowName name of the row.
     * 
     * @return the row object found or null if no row exists.
     */
    public Row getRow(String rowName)
    {
        // Iterating a synchronized list needs the list's own lock, otherwise a concurrent add or
        // remove can throw ConcurrentModificationException.
        synchronized (rows) {
            for (Row row : rows) {
                // Every row must have a non-null name; a null name throws here.
                if (row.getName().equals(rowName)) {
                    return row;
                }
            }
        }

        return null;
    }

    /**
     * Get the index of the row when creating a list of rows from the table.
     * 
     * @param rowName name of the row.
     * 
     * @return the index of the row found or -1 if no row exists.
     */
    public int getRowIndex(String rowName)
    {
        int i = 0;

        synchronized (rows) {
            for (Row row : rows) {
                if (row.getName().equals(rowName)) {
                    return i;
                }
                i++;
            }
        }

        return -1;
    }

    /**
     * Removed the row with the given name. Does nothing if no such row exists.
     * 
     * @param rowName name of the row.
     */
    public void removeRow(String rowName)
    {
        // When no row matches, remove(null) leaves the list unchanged unless the list itself holds
        // a null entry.
        rows.remove(getRow(rowName));
    }

    /**
     * Insert a row to the given index. If newIndex is greater then the
     * currently highest index then the row is added at the end.
     * 
     * @param rowName
     *            row key to move
     * @param newIndex
     *            the new index of the row.
     */
    public void setRowIndex(String rowName, int newIndex)
    {
        Row row = getRow(rowName);

        if (row != null) {
            // Removing first shifts later rows down, so newIndex counts positions among the
            // remaining rows; for rows A,B,C, moving A to 2 gives B,C,A.
            rows.remove(row);
            // A negative newIndex reaches add and throws IndexOutOfBoundsException.
            if (newIndex < rows.size()) {
                rows.add(newIndex, row);
            }
            else {
                rows.add(row);
            }
        }
    }

    /**
     * Move the row up one position. If row is currently the top row then nothing
     * happens.
     * 
     * @param rowName row key to move
     */
    public void moveRowUp(String rowName)
    {
        int currentIndex = getRowIndex(rowName);

        // Clamping makes index 0 resolve to 0 again, and an unknown row (-1) is ignored by
        // setRowIndex.
        if (currentIndex < 1) {
            currentIndex = 1;
        }

        setRowIndex(rowName, currentIndex - 1);
    }

    /**
     * Move the row to the top position.
     * 
     * @param rowName row key to move
     */
    public void moveRowTop(String rowName)
    {
        setRowIndex(rowName, 0);
    }

    /**
     * Move the row down one position. If row is currently the bottom row then
     * nothing happens.
     * 
     * @param rowName row key to move
     */
    public void moveRowDown(String rowName)
    {
        int currentIndex = getRowIndex(rowName);

        if (currentIndex < 0) {
            // For an unknown row this gives size, which setRowIndex ignores anyway since getRow
            // returns null.
            currentIndex = rows.size() - 1;
        }
        setRowIndex(rowName, currentIndex + 1);
    }

    /**
     * Move the row to the bottom position.
     * 
     * @param rowName row key to move
     */
    public void moveRowBottom(String rowName)
    {
        setRowIndex(rowName, rows.size());
    }

    /**
     * Set the row metadata for the title row. Mostly the same as a normal row,
     * but only the cells attribute is relevant.
     * 
     * @param row meta data for the title row.
     */
    public void setTitleRow(Row row)
    {
        this.titleRow = row;
        // Every existing row is padded with empty strings or truncated to the title row's cell
        // count; rows added later are not adjusted.
        adjustRowCells(row.getCells().length);
    }

    public Row getTitleRow()
    {
        return titleRow;
    }

    /**
     * Make sure every row has the given number of cells. This should be the
     * same as the length of the headings. This method is used by setTitleRow.
     * 
     * @param minCellLength
     *            the length to check against.
     */
    private void adjustRowCells(int minCellLength)
    {
        // A title row with no cells leaves rows untouched.
        if (rows == null || minCellLength == 0) {
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            Row currentRow = rows.get(i);
            String[] currentCells = currentRow.getCells();

            // For 2 cells and a length of 4, the result keeps both cells and appends two empty
            // strings.
            if (currentCells == null || currentCells.length != minCellLength) {
                String newCells[] = new String[minCellLength];
                Arrays.fill(newCells, "");

                if (currentCells != null) {
                    System.arraycopy(currentCells, 0,
                            newCells, 0,
                            Math.min(currentCells.length, newCells.length));
                }
                currentRow.setCells(newCells);
            }
        }
    }

}
