package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;

/**
 * A drawing shape that carries an object of the sheet, such as a chart, a drop-down or a form
 * control; its object type tells which.
 */
public class Format extends Shape {
}
