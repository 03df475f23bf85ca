/*
 * Checks the row operations of Table through its public calls: the moves by name, the fitting of
 * each row's cells to the title row, and the snapshot that prepareToSerialize takes and
 * readResolve restores.
 */
package org.ellaria.confluence.dynamictable.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TableTest {

    /**
     * Row names in table order, so that a whole ordering can be compared in one assertion.
     */
    private static List<String> names(Table table) {
        return table.getRows().stream().map(Row::getName).collect(Collectors.toList());
    }

    @Test
    void movesRowsAndFitsThemToTheTitleRow() {
        Table table = new Table("t");
        table.addRow(new Row("a", new String[] {"1", "2", "3"}));
        table.addRow(new Row("b", null));
        table.addRow(new Row("c", new String[] {"x"}));

        // Rows start as a, b, c. Moving c to the top gives c, a, b, and moving a down gives c, b,
        // a. A name that no row has leaves the order unchanged.
        table.moveRowTop("c");
        table.moveRowDown("a");
        table.moveRowUp("missing");
        assertEquals(List.of("c", "b", "a"), names(table));
        table.moveRowBottom("c");
        assertEquals(List.of("b", "a", "c"), names(table));

        // A title row of two cells cuts a's three cells down to two and gives b, which had null
        // cells, two empty strings.
        table.setTitleRow(new Row("title", new String[] {"A", "B"}));
        assertArrayEquals(new String[] {"1", "2"}, table.getRow("a").getCells());
        assertArrayEquals(new String[] {"", ""}, table.getRow("b").getCells());
        assertEquals(-1, table.getRowIndex("missing"));
    }

    @Test
    void keepsItsRowsAcrossSerialization() {
        Table table = new Table("t");
        table.addRow(new Row("a", new String[] {"1"}));
        // Row b is added after the snapshot, so restoring the snapshot is expected to leave only
        // a.
        table.prepareToSerialize();
        table.addRow(new Row("b", new String[] {"2"}));
        table.readResolve();
        assertEquals(List.of("a"), names(table));
    }
}
