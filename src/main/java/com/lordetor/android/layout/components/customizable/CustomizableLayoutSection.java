package com.lordetor.android.layout.components.customizable;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled section of the server's form layout: rows of cells, shown spread out or folded.
 */
public class CustomizableLayoutSection {

    private String title;
    /** "false" folds the section; "true" or nothing leaves it spread out. */
    private String isSpread;
    private boolean packUpDetail;
    private List<List<Cell>> rows = new ArrayList<List<Cell>>();

    public String getTitle() {
        return title;
    }

    public String getIsSpread() {
        return isSpread;
    }

    public boolean getPackUpDetail() {
        return packUpDetail;
    }

    public List<List<Cell>> getRows() {
        return rows;
    }

    /** The cells of all rows, row by row. */
    public List<Cell> obtainCells() {
        List<Cell> cells = new ArrayList<Cell>();
        for (List<Cell> row : rows) {
            cells.addAll(row);
        }
        return cells;
    }
}
