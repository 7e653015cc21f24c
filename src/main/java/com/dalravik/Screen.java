/*
 * Draws a game frame in software. initialize() builds the paints and two same-sized offscreen
 * RGB_565 bitmaps, and resetViewport() fixes the 480x320 design area and the scale factors. Per
 * frame, lockCanvas() locks the SurfaceHolder, the sprite, text and rectangle helpers paint into
 * mainCanvas, mostly adding offsetX/offsetY and ORing alphaMask into colors, and presentFrame()
 * stretches mainBitmap onto the surface and posts it. Nearly all state is static and shared by
 * every instance; only the holder, the locked canvas and the scratch rects belong to an instance.
 */
package com.dalravik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

public final class Screen {
   static final String[] buttonLabels = new String[]{"選單", "確定", "取消"};

   private SurfaceHolder surfaceHolder;
   private Canvas lockedCanvas;

   public static int textSize = 20;
   /**
    * The alpha byte ORed into every color the helpers set. It starts opaque, and setAlpha replaces
    * it with alpha << 24, so 128 gives 0x80000000.
    */
   public static int alphaMask = -16777216;
   public static BitmapWrapper[] smallSprites = new BitmapWrapper[2];
   public static BitmapWrapper[] sprites = new BitmapWrapper[10];
   public static int[] spriteLeft = new int[10];
   public static int[] spriteTop = new int[10];
   public static int[] spriteWidth = new int[10];
   public static int[] spriteHeight = new int[10];
   public static Canvas spareCanvas;

   public static Canvas mainCanvas = null;
   public static Canvas overlayCanvas = null;
   public static Bitmap mainBitmap = null;
   public static Bitmap overlayBitmap = null;
   public static Canvas surfaceCanvas = null;

   public static int textSizeDefault = 20;
   public static int defaultAlpha = 100;
   public static int presetValue = 103;

   public static Paint textPaint = null;
   public static Paint fillPaint = null;

   /**
    * Design size divided by screen size, recomputed by resetViewport and setSplitRatio; a 960x640
    * screen gives 0.5 on both axes.
    */
   public static float scaleX = 1.0F;
   public static float scaleY = 1.0F;

   public static int offsetX = 0;
   public static int offsetY = 0;

   public static int logicWidth;
   public static int logicHeight;
   public static int designWidth;
   public static int designHeight;

   public static int rawWidth = 0;
   public static int rawHeight = 0;

   /**
    * In scaledMode, a screen at least 800 wide or 480 high gets an 800x480 output box on that
    * axis, centered by paddingX/paddingY.
    */
   public static boolean centered;
   public static boolean scaledMode = true;
   public static int spacingDefault;
   public static int lineSpacing;
   public static int defaultStrokeWidth = 6;

   public static boolean ready = false;
   public static int paddingX = 0;
   public static int paddingY = 0;
   public static int textOffsetX = 0;
   /**
    * Added to the baseline by drawTextShadow and drawTextOutline. initialize zeroes it, and
    * measureFont sets it from the measured glyph height.
    */
   public static int textOffsetY = textSizeDefault;

   public int clipX;
   public int clipY;
   public int sideWidth;
   public int sideY;
   public int viewRight;
   public int viewBottom;
   public int scrollX;
   public int scrollY;

   public static boolean surfaceLocked = false;
   public static int screenWidth;
   public static int screenHeight;

   String logTag = "WGLib";
   int[] shadowColors = new int[]{0, 0, 0};
   int[] textColors = new int[]{16777215, 16777215, 16777215};
   private Rect srcRect = null;
   private Rect dstRect = null;
   private RectF textRect = null;

   public Screen() {
   }

   /**
    * Must run before any drawing. Paints are rebuilt on every call, but the bitmaps and canvases
    * are created only while null, so they keep the size of the first call even if w and h later
    * change.
    */
   public final void initialize(int w, int h) {
      textPaint = null;
      textPaint = new Paint();
      textPaint.setTextSize((float)textSize);
      textPaint.setAntiAlias(true);
      textPaint.setTextAlign(Paint.Align.LEFT);
      textPaint.setStyle(Paint.Style.FILL);
      textOffsetX = 0;
      textOffsetY = 0;
      this.srcRect = null;
      this.dstRect = null;
      this.textRect = null;
      this.srcRect = new Rect();
      this.dstRect = new Rect();
      this.textRect = new RectF();
      fillPaint = null;
      fillPaint = new Paint();
      fillPaint.setARGB(255, 255, 255, 255);
      fillPaint.setAntiAlias(true);
      fillPaint.setFilterBitmap(true);
      alphaMask = -16777216;
      textPaint.getTextBounds("A", 0, "A".length(), this.srcRect);
      textPaint.getTextBounds("測", 0, "測".length(), this.srcRect);
      offsetX = 0;
      offsetY = 0;
      paddingX = 0;
      paddingY = 0;
      surfaceLocked = false;
      screenWidth = w;
      rawWidth = w;
      screenHeight = h;
      rawHeight = h;
      Log.d(this.logTag, "real wh:" + screenWidth + "," + screenHeight);
      // Scaled mode ignores the device size for the bitmaps and draws at a fixed 480x320. A
      // 1280x720 screen with centered set gets paddingX 240 and paddingY 120.
      if(scaledMode) {
         h = 320;
         if(centered) {
            if(screenWidth >= 800) {
               paddingX = (screenWidth - 800) / 2;
            }

            if(screenHeight >= 480) {
               paddingY = (screenHeight - 480) / 2;
            }
         }

         w = 480;
      }

      logicWidth = w;
      logicHeight = h;
      scrollX = 0;
      scrollY = 0;
      viewBottom = 0;
      clipX = 0;
      clipY = 0;
      sideWidth = 0;
      viewRight = 0;
      sideY = 0;
      if(mainBitmap == null) {
         // RGB_565 has no alpha channel, so translucent draws blend with existing pixels but every
         // stored pixel is opaque.
         mainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      }

      if(overlayBitmap == null) {
         overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      }

      if(mainCanvas == null) {
         mainCanvas = new Canvas(mainBitmap);
      }

      if(overlayCanvas == null) {
         overlayCanvas = new Canvas(overlayBitmap);
      }

   }

   /**
    * Reserves ratio design units at the top, converted to screen pixels. With rawHeight 960 and
    * designHeight 320 the scale is 3, so ratio 20 gives paddingY 60 and screenHeight 900, and
    * without centering presentFrame fills rows 60 to 960. designHeight must already be set by
    * resetViewport.
    */
   public static void setSplitRatio(int ratio) {
      float scale = (float)rawHeight / designHeight;
      paddingY = (int)((float)ratio * scale);
      screenHeight = rawHeight - paddingY;
      if(scaledMode) {
         scaleX = (float)designWidth / screenWidth;
         scaleY = (float)designHeight / screenHeight;
      }

   }

   /**
    * Returns null when initialize has not run, or when the surface cannot be locked, including
    * when lockCanvas throws. On success it sets surfaceCanvas and surfaceLocked, and presentFrame
    * must follow to post and release the surface.
    */
   public final Canvas lockCanvas(SurfaceHolder sh) {
      if(mainCanvas == null) {
         return null;
      } else {
         this.surfaceHolder = sh;

         try {
            this.lockedCanvas = this.surfaceHolder.lockCanvas(null);
         } catch (Exception e) {
            this.lockedCanvas = null;
         }

         if(this.lockedCanvas == null) {
            return null;
         } else {
            int width = this.lockedCanvas.getWidth();
            int height = this.lockedCanvas.getHeight();
            surfaceLocked = true;
            surfaceCanvas = this.lockedCanvas;
            this.lockedCanvas.clipRect(0, 0, width, height);
            return this.lockedCanvas;
         }
      }
   }

   /**
    * Both bitmaps were built with the same size, so one copy at 0,0 covers the whole frame.
    */
   public static void copyMainToOverlay() {
      if(overlayCanvas != null && mainBitmap != null) {
         overlayCanvas.drawBitmap(mainBitmap, 0.0F, 0.0F, null);
      }

   }

   public static void copyOverlayToMain() {
      if(mainCanvas != null && overlayBitmap != null) {
         mainCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
      }

   }

   public static boolean isSurfaceLocked() {
      return surfaceLocked;
   }

   /**
    * Components are not masked, so each must lie within 0 to 255 or it spills into the next
    * channel. makeColor(255, 0, 0) with an opaque mask gives 0xFFFF0000.
    */
   public static int makeColor(int r, int g, int b) {
      return alphaMask | r << 16 | g << 8 | b;
   }

   public static void prepareFrame() {
   }

   public static void finishFrame() {
   }

   /**
    * Sets the 480x320 area that presentFrame copies out of mainBitmap and derives the scale
    * factors from it; it must run before presentFrame and setSplitRatio, which read designWidth
    * and designHeight.
    */
   public final void resetViewport() {
      offsetX = 0;
      offsetY = 0;
      designWidth = 480;
      designHeight = 320;
      if(scaledMode) {
         scaleX = (float)designWidth / screenWidth;
         scaleY = (float)designHeight / screenHeight;
      }

      scrollX = 0;
      scrollY = 0;
      viewBottom = logicWidth;
      clipX = 0;
      clipY = 0;
      sideWidth = 320;
      viewRight = logicWidth;
      sideY = logicHeight - 320;
   }

   /**
    * Measures one sample glyph at size 20: a Latin letter when eng is true, a Chinese character
    * otherwise. A glyph 15 pixels tall sets textOffsetY to 16 and textSizeDefault to 19.
    * initialize must run first so textPaint and srcRect exist.
    */
   public final void measureFont(boolean eng) {
      textPaint.setTextSize(20.0F);
      textOffsetX = 0;
      textOffsetY = 0;
      if(eng) {
         textPaint.getTextBounds("A", 0, "A".length(), this.srcRect);
         System.out.println("word eng:" + this.srcRect.top + "," + "l:" + this.srcRect.left + "," + "w:" + this.srcRect.width() + "," + "h:" + this.srcRect.height());
      } else {
         textPaint.getTextBounds("測", 0, "測".length(), this.srcRect);
         System.out.println("word chn:" + this.srcRect.top + "," + "l:" + this.srcRect.left + "," + "w:" + this.srcRect.width() + "," + "h:" + this.srcRect.height());
      }

      textSize = this.srcRect.width();
      textOffsetY = (textSizeDefault = this.srcRect.height()) + 1;
      textSizeDefault += 4;
   }

   /**
    * Unlike measureChar, this has no null check on textPaint, so initialize must have run; the
    * width is truncated to int.
    */
   public static int measureText(String text) {
      return (int)textPaint.measureText(text);
   }

   public static int measureChar(char c) {
      return textPaint == null?0:(int)textPaint.measureText(String.valueOf(c));
   }

   /**
    * Out-of-range input is clamped, so 300 becomes 255 and -5 becomes 0. The value goes into
    * alphaMask for later colors and straight into both paints.
    */
   public static void setAlpha(int alpha) {
      if(textPaint != null && fillPaint != null) {
         int alphaVal = alpha;
         if(alpha < 0) {
            alphaVal = 0;
         }

         if(alphaVal > 255) {
            alphaVal = 255;
         }

         alphaMask = alphaVal << 24;
         textPaint.setAlpha(alphaVal);
         fillPaint.setAlpha(alphaVal);
      }
   }

   public static ColorFilter createShadowFilter() {
      return new PorterDuffColorFilter(2130706432, PorterDuff.Mode.SRC_ATOP);
   }

   public final void drawSprite(BitmapWrapper sprite, int x, int y) {
      if(sprite != null) {
         this.drawSpriteTransformed(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), x, y, 0);
      }
   }

   /**
    * Scales around the sprite's center, so 2.0 grows it equally on every side; save and restore
    * keep the scale out of later draws. No culling or source clipping happens here.
    */
   public static void drawSpriteScaled(BitmapWrapper sprite, int x, int y, float scaleX, float scaleY) {
      if(sprite != null) {
         int drawX = x + offsetX;
         int drawY = y + offsetY;
         int width = sprite.getWidth();
         int height = sprite.getHeight();
         int centerX = width / 2 + drawX;
         int centerY = height / 2 + drawY;
         mainCanvas.save();
         mainCanvas.scale(scaleX, scaleY, (float)centerX, (float)centerY);
         mainCanvas.drawBitmap(sprite.bitmap, (float)drawX, (float)drawY, fillPaint);
         mainCanvas.restore();
      }
   }

   /**
    * Frames sit side by side in one row starting at y 0: frame 3 with frameWidth 16 reads from x
    * 48.
    */
   public final void drawSpriteFrame(BitmapWrapper sprite, int frame, int frameWidth, int frameHeight, int x, int y) {
      if(sprite != null) {
         this.drawSpriteTransformed(sprite, frame * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
      }
   }

   public final void drawSpriteRegion(BitmapWrapper sprite, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y) {
      if(sprite != null) {
         this.drawSpriteTransformed(sprite, srcX, srcY, srcWidth, srcHeight, x, y, 0);
      }
   }

   public final void drawSpriteFrameRotated(BitmapWrapper sprite, int frame, int frameWidth, int frameHeight, int x, int y, int rotation) {
      if(sprite != null) {
         this.drawSpriteTransformed(sprite, frame * frameWidth, 0, frameWidth, frameHeight, x, y, rotation);
      }
   }

   // rotation: 0 none, 1 horizontal mirror, 131072/262144/524288 for 90/180/270 degrees, other values are degrees
   public final void drawSpriteTransformed(BitmapWrapper sprite, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int rotation) {
      if(sprite != null) {
         int drawX = x + offsetX;
         int drawY = y + offsetY;
         // Skips sprites lying wholly left of or above the bitmap, or starting at or past
         // logicWidth/logicHeight; sprites partly past the right or bottom edge are still drawn
         // and clipped by the canvas.
         if(drawX + srcWidth > 0 && drawY + srcHeight > 0 && !(drawX >= logicWidth | drawY >= logicHeight)) {
            int maxWidth = sprite.getWidth();
            int maxHeight = sprite.getHeight();
            if(maxWidth > 0 || maxHeight > 0) {
               if(srcX < 0) {
                  srcX = 0;
               }

               if(srcY < 0) {
                  srcY = 0;
               }

               // Trims the width to what the bitmap holds. A 64-wide sprite with srcX 50 and
               // srcWidth 32 overflows by 18, leaving srcWidth 14, and the next checks keep srcX
               // at 64 - 14 = 50.
               int overflowX = srcX + srcWidth - maxWidth;
               if(overflowX > 0) {
                  srcWidth -= overflowX;
                  if(srcWidth <= 0) {
                     srcWidth = 0;
                  }
               }

               int overflowY = srcY + srcHeight - maxHeight;
               if(overflowY > 0) {
                  srcHeight -= overflowY;
                  if(srcHeight <= 0) {
                     srcHeight = 0;
                  }
               }

               if(srcX + srcWidth >= maxWidth) {
                  srcX = maxWidth - srcWidth;
               }

               if(srcY + srcHeight >= maxHeight) {
                  srcY = maxHeight - srcHeight;
               }

               if(srcX < 0) {
                  srcX = 0;
               }

               if(srcY < 0) {
                  srcY = 0;
               }

               if(srcWidth > maxWidth) {
                  srcWidth = maxWidth;
               }

               if(srcHeight > maxHeight) {
                  srcHeight = maxHeight;
               }

               if(this.srcRect == null) {
                  this.srcRect = new Rect();
               }

               this.srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);

               if(this.dstRect == null) {
                  this.dstRect = new Rect();
               }

               if(rotation == 1) {
                  // The expression reduces to -(drawX + srcWidth). After scale(-1, 1) the rect
                  // maps back, now flipped: drawX 100 with width 20 gives -120..-100, which is
                  // drawn at 100..120.
                  int mirroredX = -designWidth + (designWidth - srcWidth) - drawX;
                  this.dstRect.set(mirroredX, drawY, srcWidth + mirroredX, srcHeight + drawY);
                  mainCanvas.save();
                  mainCanvas.scale(-1.0F, 1.0F);
               } else {
                  this.dstRect.set(drawX, drawY, drawX + srcWidth, drawY + srcHeight);

                  if(rotation == 0) {
                     mainCanvas.drawBitmap(sprite.bitmap, this.srcRect, this.dstRect, fillPaint);
                     return;
                  }

                  mainCanvas.save();
                  if(rotation == 131072) {
                     // Every rotation pivots on the destination rect's center, so the sprite turns
                     // in place; a 32x16 sprite at 0,0 pivots at 16, 8.
                     mainCanvas.rotate(90.0F, (float)(drawX + srcWidth / 2), (float)(drawY + srcHeight / 2));
                  } else if(rotation == 262144) {
                     mainCanvas.rotate(180.0F, (float)(drawX + srcWidth / 2), (float)(drawY + srcHeight / 2));
                  } else if(rotation == 524288) {
                     mainCanvas.rotate(270.0F, (float)(drawX + srcWidth / 2), (float)(drawY + srcHeight / 2));
                  } else {
                     int angle = rotation < 0?0:rotation;
                     mainCanvas.rotate((float)angle, (float)(drawX + srcWidth / 2), (float)(drawY + srcHeight / 2));
                  }
               }

               mainCanvas.drawBitmap(sprite.bitmap, this.srcRect, this.dstRect, fillPaint);
               // Restores the save made in the mirror or rotate branch, so the transform affects
               // this sprite only.
               mainCanvas.restore();
            }
         }
      }
   }

   /**
    * y is the text baseline, as Canvas.drawText uses it. Unlike drawTextShadow, no offsets or
    * textOffsetY are added, and the paint keeps whatever color was last set.
    */
   public static void drawChar(char c, int x, int y) {
      if(mainCanvas != null) {
         mainCanvas.drawText(String.valueOf(c), (float)x, (float)y, textPaint);
      }
   }

   /**
    * length is a character count: characters offset up to offset + length are drawn.
    */
   public static void drawTextRange(String text, int offset, int length, int x, int y) {
      if(text != null) {
         mainCanvas.drawText(text, offset, offset + length, (float)x, (float)y, textPaint);
      }
   }

   /**
    * The color argument tints only the shadow, which is drawn twice, one pixel below and one
    * below-right. The text itself is always white under alphaMask, and textPaint is left white
    * afterwards.
    */
   public static void drawTextShadow(String text, int x, int y, int color) {
      if(text != null) {
         if(textPaint != null) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            drawX += textOffsetX;
            drawY += textOffsetY;
            int textColor = alphaMask | color & 16777215;
            textPaint.setColor(textColor);
            mainCanvas.drawText(text, (float)drawX, (float)(drawY + 1), textPaint);
            mainCanvas.drawText(text, (float)(drawX + 1), (float)(drawY + 1), textPaint);
            textColor = alphaMask | 16777215;
            textPaint.setColor(textColor);
            mainCanvas.drawText(text, (float)drawX, (float)drawY, textPaint);
         }
      }
   }

   /**
    * The outline is the text drawn five times at one-pixel offsets (up, left, down-left, down,
    * down-right) in outlineColor, then once in textColor on top; textPaint keeps textColor
    * afterwards.
    */
   public static void drawTextOutline(String text, int x, int y, int textColor, int outlineColor) {
      if(textPaint != null) {
         int drawX = x + offsetX;
         int drawY = y + offsetY;
         drawX += textOffsetX;
         drawY += textOffsetY;
         int colorValue = alphaMask | outlineColor & 16777215;
         textPaint.setColor(colorValue);
         mainCanvas.drawText(text, (float)drawX, (float)(drawY - 1), textPaint);
         mainCanvas.drawText(text, (float)(drawX - 1), (float)drawY, textPaint);
         mainCanvas.drawText(text, (float)(drawX - 1), (float)(drawY + 1), textPaint);
         mainCanvas.drawText(text, (float)drawX, (float)(drawY + 1), textPaint);
         mainCanvas.drawText(text, (float)(drawX + 1), (float)(drawY + 1), textPaint);
         colorValue = alphaMask | textColor & 16777215;
         textPaint.setColor(colorValue);
         mainCanvas.drawText(text, (float)drawX, (float)drawY, textPaint);
      }
   }

   public static void setLineSpacing(int spacing) {
      spacingDefault = 6;
      lineSpacing = spacing;
   }

   // returns how many characters fit into width, or -1 when the whole range fits; "%Q" ends the line
   public static int truncateText(String text, int offset, int length, int width) {
      // length counts characters, width is pixels. With characters 10 wide and width 25 the
      // result is 2, the count before the one that reaches 25. A "%Q" returns the count including
      // both marker characters.
      if(length > 0) {
         int end = length + offset;
         // Measures the whole range first, and returns -1 when it is narrower than width. offset +
         // length must stay within the text.
         if(measureText(text.substring(offset, end)) >= width) {
            int i = offset;
            int lineWidth = 0;

            for(; i < end; ++i) {
               char ch = text.charAt(i);
               if(ch == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'Q') {
                  i += 2;
                  break;
               }

               lineWidth += measureChar(ch);
               if(lineWidth >= width) {
                  break;
               }
            }

            return i - offset;
         }
      }

      return -1;
   }

   /**
    * Accepts corners in either order: left 50 and right 10 give minX 10 and width 40, after the
    * offsets are added.
    */
   public static void fillRectColor(int left, int top, int right, int bottom, int color) {
      left += offsetX;
      right += offsetX;
      top += offsetY;
      bottom += offsetY;
      int minX = left;
      int maxX = right;
      int minY = top;
      int maxY = bottom;
      if(right < left) {
         maxX = left;
         minX = right;
      }

      if(bottom < top) {
         maxY = top;
         minY = bottom;
      }

      if(fillPaint != null) {
         int colorValue = alphaMask | color & 16777215;
         fillPaint.setColor(colorValue);
      }

      fillRect(minX, minY, maxX - minX, maxY - minY);
   }

   /**
    * Corners are sorted as in fillRectColor, and a zero-width or zero-height rect is widened to 1
    * so a line still shows. fillPaint is left in STROKE style, and the stroke width is whatever
    * the paint already has.
    */
   public static void drawRectOutline(int x1, int y1, int x2, int y2, int color) {
      if(fillPaint != null) {
         x1 += offsetX;
         x2 += offsetX;
         y1 += offsetY;
         y2 += offsetY;
         int left = x1;
         int right = x2;
         int top = y1;
         int bottom = y2;
         if(x2 < x1) {
            right = x1;
            left = x2;
         }

         if(y2 < y1) {
            bottom = y1;
            top = y2;
         }

         if(left == right) {
            right = left + 1;
         }

         if(top == bottom) {
            bottom = top + 1;
         }

         fillPaint.setStyle(Paint.Style.STROKE);
         int colorValue = alphaMask | color & 16777215;
         fillPaint.setColor(colorValue);
         if(mainCanvas != null) {
            fillPaint.setStyle(Paint.Style.STROKE);
            mainCanvas.drawRect((float)left, (float)top, (float)right, (float)bottom, fillPaint);
         }
      }

   }

   /**
    * Nothing is drawn unless width and height are both positive.
    */
   public static void fillRectSized(int left, int top, int width, int height, int color) {
      left += offsetX;
      top += offsetY;
      if(width > 0 && height > 0) {
         fillPaint.setStyle(Paint.Style.FILL);
         int colorValue = alphaMask | color & 16777215;
         fillPaint.setColor(colorValue);
         fillRect(left, top, width, height);
      }

   }

   /**
    * width and height are added to left and top.
    */
   private static void fillRect(int left, int top, int width, int height) {
      if(fillPaint != null) {
         if(mainCanvas != null) {
            // Forced back to FILL because drawRectOutline leaves the shared paint in STROKE.
            fillPaint.setStyle(Paint.Style.FILL);
            mainCanvas.drawRect((float)left, (float)top, (float)(left + width), (float)(top + height), fillPaint);
         }
      }
   }

   /**
    * Copies the designWidth x designHeight area of mainBitmap onto the locked surface and posts
    * it; it does nothing while lockedCanvas is null.
    */
   public final void presentFrame() {
      if(mainCanvas != null) {
         if(this.lockedCanvas != null) {
            if(this.srcRect == null) {
               this.srcRect = new Rect();
            }

            if(this.dstRect == null) {
               this.dstRect = new Rect();
            }

            if(this.srcRect != null) {
               this.srcRect.set(0, 0, designWidth, designHeight);
            }

            // Scaled mode stretches the design area over screenWidth x screenHeight shifted by the
            // padding, or over 800x480 on each axis that is large enough when centered is set;
            // unscaled mode copies it 1:1 at the origin.
            if(scaledMode) {
               int destWidth = screenWidth;
               int destHeight = screenHeight;
               int fromX = paddingX;
               int fromY = paddingY;
               if(centered) {
                  if(screenWidth >= 800) {
                     destWidth = 800;
                  }

                  if(screenHeight >= 480) {
                     destHeight = 480;
                  }
               }

               if(this.dstRect != null) {
                  this.dstRect.set(fromX, fromY, destWidth + fromX, destHeight + fromY);
               }
            } else if(this.dstRect != null) {
               this.dstRect.set(0, 0, designWidth, designHeight);
            }

            if(mainBitmap != null && surfaceCanvas != null) {
               // Clears to black first, so the padding outside dstRect shows black rather than old
               // pixels.
               surfaceCanvas.drawRGB(0, 0, 0);
               surfaceCanvas.drawBitmap(mainBitmap, this.srcRect, this.dstRect, null);
            }

            try {
               if(this.surfaceHolder != null && this.lockedCanvas != null) {
                  this.surfaceHolder.unlockCanvasAndPost(this.lockedCanvas);
               }
            } catch (Exception e) {
               ;
            }

            surfaceLocked = false;
         }
      }
   }
}
