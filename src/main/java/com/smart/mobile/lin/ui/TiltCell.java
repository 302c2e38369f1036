/*
 * Holds the fixed bounds of one strip, plus the mutable transform it is drawn with: three rotation
 * angles, a scale, a vertical shift and the hasLine flag.
 */
package com.smart.mobile.lin.ui;

/**
 * One horizontal strip of BagroudView, with the tilt, scale and shift it is drawn with.
 */
public class TiltCell
{
  /**
   * Bounds are fixed at construction, and width and height are derived from them; for example,
   * left 0 and right 1080 give a width of 1080.
   */
  private final int left;
  private final int top;
  private final int right;
  private final int bottom;
  private float angleX;
  private float angleY;
  private float angleZ;
  /**
   * Scale starts at 1, so a new cell is drawn at its natural size; the angles and the shift start
   * at zero.
   */
  private float scale = 1f;
  private float translateY;
  private boolean hasLine;

  public TiltCell(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public int getLeft()
  {
    return left;
  }

  public int getTop()
  {
    return top;
  }

  public int getWidth()
  {
    return right - left;
  }

  public int getHeight()
  {
    return bottom - top;
  }

  public void setAngles(float x, float y, float z)
  {
    angleX = x;
    angleY = y;
    angleZ = z;
  }

  public float getAngleX()
  {
    return angleX;
  }

  public float getAngleY()
  {
    return angleY;
  }

  public float getAngleZ()
  {
    return angleZ;
  }

  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public float getScale()
  {
    return scale;
  }

  public void setTranslateY(float translateY)
  {
    this.translateY = translateY;
  }

  public float getTranslateY()
  {
    return translateY;
  }

  public void setHasLine(boolean hasLine)
  {
    this.hasLine = hasLine;
  }

  public boolean hasLine()
  {
    return hasLine;
  }
}
