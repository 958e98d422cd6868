// Stand-in for ML Kit's Text: the blocks, lines and words that tesseract read, with their boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
  private final String text;
  private final List<TextBlock> blocks;

  Text(String text, List<TextBlock> blocks) { this.text = text; this.blocks = blocks; }

  public String getText() { return text; }

  public List<TextBlock> getTextBlocks() { return blocks; }

  /**
   * Unlike ML Kit's TextBlock, this one has no text, bounding box or corner points of its own,
   * only its lines.
   */
  public static final class TextBlock {
    final List<Line> lines = new ArrayList<>();

    public List<Line> getLines() { return lines; }
  }

  public static final class Line {
    final String text; final Rect box; final float angle;
    final List<Element> elements = new ArrayList<>();

    Line(String text, Rect box, float angle) { this.text = text; this.box = box; this.angle = angle; }

    public String getText() { return text; }

    public Rect getBoundingBox() { return box; }

    public float getAngle() { return angle; }

    public List<Element> getElements() { return elements; }
  }

  public static final class Element {
    final String text; final Rect box;

    Element(String text, Rect box) { this.text = text; this.box = box; }

    public String getText() { return text; }

    public Rect getBoundingBox() { return box; }
  }
}
