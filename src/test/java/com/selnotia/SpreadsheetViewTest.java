package com.selnotia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The spreadsheet component, made and painted the way an application embeds it.
 */
public class SpreadsheetViewTest {

  @Test
  public void viewPaintsItsSheet() throws Exception {
    SpreadsheetView view = new SpreadsheetView();
    assertNotNull(view.getSheet());
    view.selectCell(2, 3);
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    view.paintTo(g, 0, 0, 200, 100, 100, 96, null, 200, 100, 0, 0, 1);
    g.dispose();
    boolean drawn = false;
    for (int x = 0; x < 200 && !drawn; x++)
      for (int y = 0; y < 100 && !drawn; y++)
        drawn = image.getRGB(x, y) != Color.WHITE.getRGB();
    assertTrue("nothing was painted", drawn);
  }
}
