/*
 * Moves a view along a quadratic Bezier curve from its own position to a fixed offset, bending
 * through a randomly placed control point. initialize resolves the start and end points, picks
 * which way the curve bends, and stores three points. applyTransformation then evaluates the curve
 * at each frame's time and sets the translation. initialize must run before applyTransformation,
 * because the points are null until it does.
 */
package com.valtavik.solitaire.view.animation;

import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public final class RandomCurveAnimation extends Animation {
  /**
   * Static, so every instance draws its bend choices from one shared generator.
   */
  private static Random random = new Random();

  private final float xValue;
  private final int xType;
  private final float yValue;
  private final int yType;
  private float targetX;
  private float targetY;
  private float xFallbackValue;
  private int xFallbackType;
  private float yFallbackValue;
  private int yFallbackType;

  private Point startPoint;
  private Point endPoint;
  private Point controlPoint;

  /**
   * The first offset is stored as targetX and the second as targetY; the start is zero relative to
   * the view itself.
   */
  public RandomCurveAnimation(long duration, float xStart, float xEnd) {
    this.setDuration(duration);
    this.xValue = 0.0F;
    this.xType = RELATIVE_TO_SELF;
    this.yValue = 0.0F;
    this.yType = RELATIVE_TO_SELF;
    this.targetX = xStart;
    this.targetY = xEnd;
  }

  // Quadratic Bezier interpolation from p1 to p3 with control point p2.
  private static long quadraticPoint(float t, float p1, float p2, float p3) {
    // Example: with t = 0.5, p1 = 0, p2 = 100 and p3 = 0, the weights are 0.25, 0.5 and 0.25,
    // which gives 50. The result is rounded to a whole pixel.
    return Math.round(Math.pow(1 - t, 2) * p1 + (1 - t) * 2 * t * p2 + Math.pow(t, 2) * p3);
  }

  @Override protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
    float pointX = quadraticPoint(interpolatedTime, startPoint.x, controlPoint.x, endPoint.x);
    float pointY = quadraticPoint(interpolatedTime, startPoint.y, controlPoint.y, endPoint.y);
    transformation.getMatrix().setTranslate(pointX, pointY);
  }

  @Override public final void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);

    float startX = this.resolveSize(xType, xValue, width, parentWidth);
    // A nonzero offset puts the end relative to the start; an offset of zero resolves the end from
    // the fallback type and value instead.
    float endX =
        targetX != 0 ? startX + targetX : this.resolveSize(xFallbackType, xFallbackValue, width, parentWidth);
    float startY = this.resolveSize(yType, yValue, width, parentWidth);
    float endY =
        targetY != 0 ? startY + targetY : this.resolveSize(yFallbackType, yFallbackValue, width, parentWidth);

    float moveY = endY - startY;
    boolean positiveY;
    boolean negativeY;

    // The 50-pixel threshold flags which bend directions are allowed; a move of exactly 50 allows
    // both.
    if (moveY > 50) {
      positiveY = false;
      negativeY = true;
    } else if (moveY < 50) {
      positiveY = true;
      negativeY = false;
    } else {
      positiveY = true;
      negativeY = true;
    }

    float moveX = endX - startX;
    boolean positiveX;
    boolean negativeX;

    if (moveX > 50) {
      positiveX = true;
      negativeX = false;
    } else if (moveX < 50) {
      positiveX = false;
      negativeX = true;
    } else {
      positiveX = true;
      negativeX = true;
    }
    float deltaY;
    float deltaX;
    // Randomly bend the curve either vertically or horizontally.
    if (random.nextBoolean()) {
      deltaY = Math.abs(moveY * 3 / 5);
      deltaX = moveX / 2;

      if ((random.nextBoolean() && positiveY) || !negativeY) {
        deltaY = -deltaY;
      }
    } else {
      deltaY = moveY / 2;
      deltaX = Math.abs(moveX * 3 / 5);

      if ((random.nextBoolean() && negativeX) || !positiveX) {
        deltaX = -deltaX;
      }
    }

    float controlX = startX + deltaX;
    float controlY = startY + deltaY;

    // The coordinates are truncated to ints here, so the curve works in whole pixels.
    startPoint = new Point((int) startX, (int) startY);
    endPoint = new Point((int) endX, (int) endY);
    controlPoint = new Point((int) controlX, (int) controlY);
  }
}
