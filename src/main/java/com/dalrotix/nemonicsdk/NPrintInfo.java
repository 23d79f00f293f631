/*
 * Holds one print job: the target printer, the source bitmaps and the print options. getPrintImage
 * and getPrintImages turn the sources into bitmaps 576 pixels wide, dithered when enableDither is
 * set, and cache them in processedImages. Replacing the images, or switching to a printer of
 * another type, recycles that cache. isPrintableImages checks each source's height, as it would be
 * after scaling to width 576, against the limit for the printer type. finalize recycles whatever
 * is still cached.
 */
package com.dalrotix.nemonicsdk;

import app.printing.BitmapConverter;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.dalrotix.nemonicsdk.constants.NPrintQuality;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import java.util.ArrayList;
import java.util.List;

public class NPrintInfo
{
   public NPrinter     printer;
   /**
    * The single-image constructor wraps its bitmap in a new ArrayList, while the list constructor
    * keeps the caller's list object, so later clear and add calls change that caller's list.
    */
   public List<Bitmap> images;

   /**
    * Kept within 1 to 255 only when set through setCopies; direct writes to the public field are
    * not clamped.
    */
   public int                            copies             = 1;
   public NPrintQuality                  printQuality       = NPrintQuality.LOW_FAST;
   public boolean                        enableLastPageCut  = true;
   public boolean                        enableDither       = true;
   public boolean                        checkPrinterStatus = true;
   public boolean                        checkCartridgeType = true;
   public boolean                        checkPower         = true;
   /**
    * Once this list is non-empty, getPrintImage and getPrintImages return it unchanged, so
    * quality and dither changes made afterwards do not reach it. setImage, setImages, and
    * setPrinter with another type, recycle and clear it.
    */
   public final ArrayList<Bitmap>        processedImages    = new ArrayList<>();
   /**
    * Dithers each scaled copy in getPrintImage and getPrintImages while enableDither is true.
    */
   public final BitmapConverter          ditherHelper       = new BitmapConverter();


   public NPrintInfo(NPrinter printer, Bitmap image)
   {
      this.printer = printer;
      images = new ArrayList<>();
      images.add(image);
   }

   public NPrintInfo(NPrinter printer, @NonNull List<Bitmap> images)
   {
      this.printer = printer;
      this.images = images;
   }

   /**
    * Recycles only the cached processed bitmaps; the source bitmaps in images are not touched
    * here.
    */
   @Override
   public final void finalize() throws Throwable
   {
      for (int i = 0; i < processedImages.size(); i++)
      {
         Bitmap bitmap = processedImages.get(i);
         if (!bitmap.isRecycled())
         {
            bitmap.recycle();
         }
      }

      super.finalize();
   }


   public boolean isEmpty()
   {
      return images.isEmpty();
   }

   /**
    * Cached bitmaps are dropped only when the new printer's getType differs from the current one,
    * so a printer of the same type reuses them. The current printer must be non-null, or getType
    * throws.
    */
   public NPrintInfo setPrinter(NPrinter printer)
   {
      if (this.printer.getType() != printer.getType())
      {
         for (int i = 0; i < processedImages.size(); i++)
         {
            Bitmap bitmap = processedImages.get(i);
            if (!bitmap.isRecycled())
            {
               bitmap.recycle();
            }
         }
         processedImages.clear();
      }

      this.printer = printer;
      return this;
   }

   public NPrinter getPrinter()
   {
      return printer;
   }

   public NPrintInfo setPrintQuality(NPrintQuality quality)
   {
      this.printQuality = quality;
      return this;
   }

   public NPrintQuality getPrintQuality()
   {
      return printQuality;
   }

   /**
    * Empties the current images list in place, which is the caller's list if the list constructor
    * was used, without recycling the old source. It then recycles and clears the cache.
    */
   public NPrintInfo setImage(Bitmap image)
   {
      images.clear();
      images.add(image);

      for (int i = 0; i < processedImages.size(); i++)
      {
         Bitmap bitmap = processedImages.get(i);
         if (!bitmap.isRecycled())
         {
            bitmap.recycle();
         }
      }
      processedImages.clear();

      return this;
   }

   public Bitmap getImage()
   {
      if (images.isEmpty())
      {
         return null;
      }

      return images.get(0);
   }


   /**
    * A null array changes nothing. Otherwise every current source bitmap is recycled before the
    * new non-null entries are added, and null elements are skipped, e.g. {a, null, b} stores a and
    * b.
    */
   public NPrintInfo setImages(Bitmap[] images)
   {
      if (images != null)
      {
         for (int i = 0; i < this.images.size(); i++)
         {
            Bitmap bitmap = this.images.get(i);
            if (!bitmap.isRecycled())
            {
               bitmap.recycle();
            }
         }

         this.images.clear();

         for (int i = 0; i < processedImages.size(); i++)
         {
            Bitmap bitmap = processedImages.get(i);
            if (!bitmap.isRecycled())
            {
               bitmap.recycle();
            }
         }
         processedImages.clear();

         for (int i = 0; i < images.length; i++)
         {
            Bitmap image = images[i];
            if (image != null)
            {
               this.images.add(image);
            }
         }
      }
      return this;
   }

   /**
    * Recycles every current source bitmap and clears the current list, then adopts the given list
    * object itself, and finally recycles and clears the cache.
    */
   public NPrintInfo setImages(List<Bitmap> images)
   {
      for (int i = 0; i < this.images.size(); i++)
      {
         Bitmap bitmap = this.images.get(i);
         if (!bitmap.isRecycled())
         {
            bitmap.recycle();
         }
      }

      this.images.clear();
      this.images = images;

      for (int i = 0; i < processedImages.size(); i++)
      {
         Bitmap bitmap = processedImages.get(i);
         if (!bitmap.isRecycled())
         {
            bitmap.recycle();
         }
      }
      processedImages.clear();

      return this;
   }

   public List<Bitmap> getImages()
   {
      return images;
   }

   /**
    * Any null or zero-sized image, a height over the limit, or a printer type outside the listed
    * cases rejects the whole set. An empty set is rejected too.
    */
   public boolean isPrintableImages()
   {
      if (images.isEmpty())
      {
         return false;
      }

      NPrinterType type = printer.getType();
      for (Bitmap image : images)
      {
         if (image == null)
         {
            return false;
         }

         int width  = image.getWidth();
         int height = image.getHeight();

         if (width == 0 || height == 0)
         {
            return false;
         }

         // Gives the height at width 576 by integer division, e.g. 1152x4000 becomes 2000, which
         // passes both the 2240 limit and the 2000 limit for NEMONIC_MIP201.
         if (width != 576)
         {
            height *= 576;
            height /= width;
         }

         switch (type)
         {
            case NEMONIC:
            case NEMONIC_LABEL:
            case NEMONIC_MINI:
               if (height > 2240) return false;
               break;
            case NEMONIC_MIP201:
               if (height > 2000) return false;
               break;
            case NONE:
            default:
               return false;
         }
      }

      return true;
   }

   public NPrintInfo setCopies(int copies)
   {
      // Clamps the value, e.g. 0 becomes 1 and 300 becomes 255.
      this.copies = Math.min(255, Math.max(1, copies));
      return this;
   }

   public int getCopies()
   {
      return copies;
   }

   public NPrintInfo setEnableLastPageCut(boolean enableLastPageCut)
   {
      this.enableLastPageCut = enableLastPageCut;
      return this;
   }

   public boolean isLastPageCutEnable()
   {
      return enableLastPageCut;
   }

   public NPrintInfo setEnableDither(boolean enableDither)
   {
      this.enableDither = enableDither;
      return this;
   }

   public boolean isEnableDither()
   {
      return enableDither;
   }

   public NPrintInfo setEnableCheckPrinterStatus(boolean enable)
   {
      checkPrinterStatus = enable;
      return this;
   }

   public boolean isCheckPrinterStatus()
   {
      return checkPrinterStatus;
   }

   public NPrintInfo setEnableCheckCartridgeType(boolean enable)
   {
      checkCartridgeType = enable;
      return this;
   }

   public boolean isCheckCartridgeType()
   {
      return checkCartridgeType;
   }

   public NPrintInfo setEnableCheckPower(boolean enable)
   {
      checkPower = enable;
      return this;
   }

   public boolean isCheckPower()
   {
      return checkPower;
   }


   /**
    * Processes only the first source and caches the result. A non-empty cache is returned as is,
    * so if getPrintImages filled the cache, this returns its first entry.
    */
   public Bitmap getPrintImage()
   {
      if (!processedImages.isEmpty())
      {
         return processedImages.get(0);
      }

      if (images.isEmpty())
      {
         return null;
      }

      Bitmap scaledImage = null;
      Bitmap original    = images.get(0);

      // Resize image to 576 wide and
      // auto scale height
      boolean needToRecycle = false;

      // Scales to width 576 and keeps the aspect ratio by integer arithmetic, e.g. 288x400 becomes
      // 576x800.
      if (original.getWidth() != 576)
      {
         int height = original.getHeight();
         height *= 576;
         height /= original.getWidth();

         scaledImage = Bitmap.createScaledBitmap(original, 576, height, true);
         needToRecycle = true;
      }
      else
      {
         // The copy keeps the source bitmap itself out of the cache, so recycling the cache does
         // not recycle a source that is already 576 wide.
         scaledImage = original.copy(original.getConfig(), false);
      }

      if (enableDither)
      {
         // Convert image to dithered bitmap
         Bitmap resultImage  = ditherHelper.dither(scaledImage);

         // The intermediate scaled bitmap is freed once the dithered result replaces it.
         if (needToRecycle)
         {
            scaledImage.recycle();
         }

         scaledImage = resultImage;
      }

      // A null result is not cached, so the next call processes the source again.
      if (scaledImage != null)
      {
         processedImages.add(scaledImage);
      }

      return scaledImage;
   }

   /**
    * Runs the same scale-then-dither steps as getPrintImage on each source in order and appends
    * the results to processedImages. It returns that list object itself, and null results are
    * skipped, so the list can be shorter than images.
    */
   public List<Bitmap> getPrintImages()
   {
      // Returns the cache even when getPrintImage filled it with only the first image.
      if (!processedImages.isEmpty())
      {
         return processedImages;
      }

      if (images.isEmpty())
      {
         // With no sources this returns null rather than an empty list.
         return null;
      }

      Bitmap scaledImage = null;
      for (int i = 0; i < images.size(); i++)
      {
         boolean   needToRecycle = false;
         Bitmap    original      = images.get(i);

         // Resize image to 576 wide and auto scale height
         if (original.getWidth() != 576)
         {
            int height = original.getHeight();
            height *= 576;
            height /= original.getWidth();

            scaledImage = Bitmap.createScaledBitmap(original, 576, height, true);
            needToRecycle = true;
         }
         else
         {
            scaledImage = original.copy(original.getConfig(), false);
         }

         if (enableDither)
         {
            // Convert image to dithered bitmap
            Bitmap resultImage = ditherHelper.dither(scaledImage);
            if (needToRecycle)
            {
               scaledImage.recycle();
            }
            scaledImage = resultImage;
         }

         if (scaledImage != null)
         {
            processedImages.add(scaledImage);
         }
      }

      return processedImages;
   }

   /**
    * Computes in floating point and then truncates, e.g. a 1000x333 image gives 191.808, returned
    * as 191.
    */
   public int getFirstImageHeightWithWidth576()
   {
      if (images.isEmpty())
      {
         return 0;
      }

      Bitmap original = images.get(0);
      return (int) ((576.0 * original.getHeight()) / original.getWidth());
   }

   @Override
   public String toString()
   {
      return String.format("images size = %d isLastPageCut = %s enableDither = %s", images.size(), Boolean.toString(enableLastPageCut), Boolean.toString(enableDither));
   }
}
