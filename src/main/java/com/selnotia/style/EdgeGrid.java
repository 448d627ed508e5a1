package com.selnotia.style;

/**
 * The edges of the cells of a painted pane, by row and column position in the pane (not by sheet
 * index), collected while the cells are painted and drawn at the end, so that an edge two cells
 * share is drawn once. The left edge of column position c is vertical edge c and its right edge
 * c + 1; the top edge of row position r is horizontal edge r. Each edge has a line style (above
 * 0 a border style, 0 a gridline, below 0 no line) and a palette colour index; a gridline of
 * colour 0 is an edge left plain, with no line. Vertical edge c
 * lies at the x that setVerticalLine gave it, horizontal edge r at the y of setHorizontalLine.
 */
public class EdgeGrid {

    public byte[][] verticalStyles = new byte[0][];

    public byte[][] verticalColors = new byte[0][];

    public byte[][] horizontalStyles = new byte[0][];

    public byte[][] horizontalColors = new byte[0][];

    private int[] columnPositions = new int[0];

    private int[] rowPositions = new int[0];

    /**
     * Makes room for the given number of vertical edge columns and horizontal edge rows.
     */
    public void resize(int columns, int rows) {
        if (verticalStyles.length < rows || (rows > 0 && verticalStyles[0].length < columns)) {
            int rowCount = Math.max(rows, verticalStyles.length);
            int columnCount = Math.max(columns, verticalStyles.length > 0 ? verticalStyles[0].length : 0);
            verticalStyles = new byte[rowCount][columnCount];
            verticalColors = new byte[rowCount][columnCount];
            horizontalStyles = new byte[rowCount][columnCount];
            horizontalColors = new byte[rowCount][columnCount];
        }
        if (columnPositions.length < columns) {
            columnPositions = new int[columns];
        }
        if (rowPositions.length < rows) {
            rowPositions = new int[rows];
        }
    }

    public void setVertical(int column, int row, byte style, RgbColor color) {
        verticalStyles[row][column] = style;
        verticalColors[row][column] = color.getIndex();
    }

    public void setHorizontal(int column, int row, byte style, RgbColor color) {
        horizontalStyles[row][column] = style;
        horizontalColors[row][column] = color.getIndex();
    }

    /**
     * Takes the edge out, gridline included.
     */
    public void clearVertical(int column, int row) {
        verticalStyles[row][column] = -1;
    }

    public void clearHorizontal(int column, int row) {
        horizontalStyles[row][column] = -1;
    }

    /**
     * Puts the borders the cell has on its four edges.
     */
    public void applyBorders(int column, int row, BorderSpec borders) {
        if (borders.leftStyle != 0) {
            setVertical(column, row, borders.leftStyle, borders.leftColor);
        }
        if (borders.rightStyle != 0) {
            setVertical(column + 1, row, borders.rightStyle, borders.rightColor);
        }
        if (borders.topStyle != 0) {
            setHorizontal(column, row, borders.topStyle, borders.topColor);
        }
        if (borders.bottomStyle != 0) {
            setHorizontal(column, row + 1, borders.bottomStyle, borders.bottomColor);
        }
    }

    /**
     * Places vertical edge column at x and gives it the style and colour from firstRow to lastRow.
     */
    public void setVerticalLine(int column, int firstRow, int lastRow, int x, short style, int color) {
        columnPositions[column] = x;
        for (int row = firstRow; row <= lastRow; row++) {
            verticalStyles[row][column] = (byte) style;
            verticalColors[row][column] = (byte) color;
        }
    }

    /**
     * Places horizontal edge row at y and gives it the style and colour from firstColumn to
     * lastColumn.
     */
    public void setHorizontalLine(int row, int firstColumn, int lastColumn, int y, short style, int color) {
        rowPositions[row] = y;
        for (int column = firstColumn; column <= lastColumn; column++) {
            horizontalStyles[row][column] = (byte) style;
            horizontalColors[row][column] = (byte) color;
        }
    }

    /**
     * Draws the edges from vertical edge firstColumn and horizontal edge firstRow to vertical
     * edge lastColumn and horizontal edge lastRow, gridlines as thin lines.
     */
    public void paint(RenderContext graphics, IndexedPalette palette, int firstColumn, int firstRow, int lastColumn, int lastRow) {
        for (int row = firstRow; row < lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                byte style = verticalStyles[row][column];
                if (style > 0 || style == 0 && verticalColors[row][column] != 0) {
                    int x = columnPositions[column];
                    drawEdge(graphics, palette, style, verticalColors[row][column], x, rowPositions[row], x, rowPositions[row + 1]);
                }
            }
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column < lastColumn; column++) {
                byte style = horizontalStyles[row][column];
                if (style > 0 || style == 0 && horizontalColors[row][column] != 0) {
                    int y = rowPositions[row];
                    drawEdge(graphics, palette, style, horizontalColors[row][column], columnPositions[column], y, columnPositions[column + 1], y);
                }
            }
        }
    }

    private static void drawEdge(RenderContext graphics, IndexedPalette palette, byte style, byte color, int x1, int y1, int x2, int y2) {
        int index = color & 0xFF;
        graphics.setShapeStroke(style == 0 ? 1 : style, 0, new RgbColor(palette.getColor(index), index));
        graphics.lineTo(x1, y1, x2, y2);
    }
}
