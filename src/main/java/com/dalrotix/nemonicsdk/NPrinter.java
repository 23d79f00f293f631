/*
 * Describes one printer by its name, MAC address and an optional explicit type. Cartridge details
 * and, when no type is set, the printer type are derived from the text after the last underscore
 * in the name. Static regex checks validate names and MAC addresses, and setMacAddress stores an
 * address only if it passes. getType feeds the wait-time estimate, while some other checks read
 * the type field directly. Equality and hashing use only the MAC address.
 */
package com.dalrotix.nemonicsdk;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NPrinter
{
   public String name = "";
   public String macAddress = "";
   /**
    * setType stores only NONE or NEMONIC_MIP201; the three-argument constructor and direct writes
    * can store any value.
    */
   public NPrinterType type = NPrinterType.NONE;

   /**
    * Returns the text after the last underscore, e.g. AB_CD_W gives W. A name with no underscore,
    * or one like ABCD_ whose trailing empty part split drops, gives an empty string.
    */
   public final String getCartridgeCode()
   {
      String       cartridgeCode = "";
      String[]      codes;

      codes = name.split("_");
      if (codes.length >= 2)
      {
         cartridgeCode = codes[codes.length-1];
      }

      return cartridgeCode;
   }

   public NPrinter()
   {

   }

   /**
    * The result of setMacAddress is ignored, so an invalid address leaves macAddress empty and
    * isEmpty true. A null name throws from trim.
    */
   public NPrinter(String name, String macAddress) {
      this.setName(name);
      this.setMacAddress(macAddress);
   }


   public NPrinter(NPrinterType type, String name, String macAddress)
   {
      this.type = type;
      this.setName(name);
      this.setMacAddress(macAddress);
   }

   /**
    * The default pattern needs 4 to 12 letters or digits, an underscore, then one of W Y B R P G X
    * N ?, or L or m followed by a digit from 1 to 8, e.g. Printer01_L3. NEMONIC_MIP201 allows 4 to
    * 13 characters before the underscore and only L with a digit. The name is trimmed first, and
    * the anchors make find match the whole string.
    */
   public static boolean checkName(NPrinterType type, String name)
   {
      if (name == null)
      {
         return false;
      }

      name = name.trim();

      boolean bMatched;
      switch (type)
      {
         case NEMONIC_MIP201:
            Pattern p4 = Pattern.compile("^[A-Za-z0-9]{4,13}_([WYBRPGXN?]|[L][1-8])$");
            Matcher m4 = p4.matcher(name);
            bMatched = m4.find();
            break;
         case NEMONIC:
         case NEMONIC_LABEL:
         case NEMONIC_MINI:
         case NONE:
         default:
            Pattern p = Pattern.compile("^[A-Za-z0-9]{4,12}_([WYBRPGXN?]|[Lm][1-8])$");
            Matcher m = p.matcher(name);
            bMatched = m.find();
            break;
      }

      return bMatched;
   }

   /**
    * Applies the same length rules, but allows no underscore or cartridge suffix.
    */
   public static boolean checkNameWithoutCartridgeType(NPrinterType type, String name)
   {
      if (name == null)
      {
         return false;
      }

      name = name.trim();

      boolean bMatched;
      switch (type)
      {
         case NEMONIC_MIP201:
            Pattern p4 = Pattern.compile("^[A-Za-z0-9]{4,13}$");
            Matcher m4 = p4.matcher(name);
            bMatched = m4.find();
            break;
         case NEMONIC:
         case NEMONIC_LABEL:
         case NEMONIC_MINI:
         case NONE:
         default:
            Pattern p = Pattern.compile("^[A-Za-z0-9]{4,12}$");
            Matcher m = p.matcher(name);
            bMatched = m.find();
            break;
      }

      return bMatched;
   }

   /**
    * Requires six colon-separated pairs of hex digits after trimming, e.g. 0a:1B:2c:3D:4e:5F.
    * Hyphens or a missing pair fail.
    */
   public static boolean checkMacAddress(String macAddress)
   {
      if (macAddress == null)
      {
         return false;
      }

      macAddress = macAddress.trim();

      Pattern p = Pattern.compile("^[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}$");
      Matcher m = p.matcher(macAddress);
      return m.find();
   }

   /**
    * Check whether name or MAC address is empty
    */
   public boolean isEmpty()
   {
      return name.isEmpty() || macAddress.isEmpty();
   }

   /**
    * Check printer valid
    */
   public boolean isValid()
   {
      if (isEmpty())
      {
         return false;
      }

      if (!checkName(name))
      {
         return false;
      }

      switch (type)
      {
         case NEMONIC_MIP201:
         case NEMONIC:
         case NEMONIC_LABEL:
         case NEMONIC_MINI:
         case NONE:
         default:
            return macAddress.startsWith("74:F0:7D");
      }
   }

   public void reset()
   {
      this.name = "";
      this.macAddress = "";
      this.type = NPrinterType.NONE;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Trims before storing; a null argument throws NullPointerException.
    */
   public void setName(String name)
   {
      this.name = name.trim();
   }

   public boolean checkName(String name)
   {
      return checkName(this.type, name);
   }

   public String getMacAddress()
   {
      return macAddress;
   }

   /**
    * Returns false and keeps the current address when the check fails. Stored addresses are
    * trimmed and upper-cased, which is the form that equals and the prefix test in isValid
    * compare.
    */
   public boolean setMacAddress(String macAddress)
   {
      if (!checkMacAddress(macAddress))
      {
         return false;
      }

      this.macAddress = macAddress.trim().toUpperCase();
      return true;
   }

   /**
    * An empty name gives NONE even when the type field is set. NEMONIC_MIP201 can come only from
    * the field, because inference yields only mini, label or plain NEMONIC from the cartridge
    * code.
    */
   public NPrinterType getType()
   {
      if (name.isEmpty())
      {
         return NPrinterType.NONE;
      }

      if (type != NPrinterType.NONE)
      {
         return type;
      }

      NPrinterType type;

      if (isMini())
      {
         type = NPrinterType.NEMONIC_MINI;
      }
      else if (isLabel())
      {
         type = NPrinterType.NEMONIC_LABEL;
      }
      else
      {
         type = NPrinterType.NEMONIC;
      }

      return type;
   }

   /**
    * Any value other than NEMONIC_MIP201 resets the field to NONE, which leaves getType to infer
    * the type from the name.
    */
   public void setType(NPrinterType type)
   {
      if(type == NPrinterType.NEMONIC_MIP201){
         this.type = type;
      }
      else{
         this.type = NPrinterType.NONE;
      }
   }

   public boolean hasValidCartridge()
   {
      NCartridgeType cartridgeType = NCartridgeType.stringValueOf(getCartridgeCode());
      return cartridgeType.isValid();
   }

   public boolean isMini()
   {
      NCartridgeType cartridgeType = NCartridgeType.stringValueOf(getCartridgeCode());
      return cartridgeType.isMini();
   }

   public boolean isLabel()
   {
      NCartridgeType cartridgeType = NCartridgeType.stringValueOf(getCartridgeCode());
      return cartridgeType.isLabel();
   }

   public boolean isSticky()
   {
      NCartridgeType cartridgeType = NCartridgeType.stringValueOf(getCartridgeCode());
      return cartridgeType.isSticky();
   }

   public boolean isFixedPaperSize()
   {
      return isMini() || isLabel();
   }

   /**
    * Reads the type field directly, so a mini type that getType infers from the name does not
    * count here.
    */
   public boolean isSupportedBattery()
   {
      return (type == NPrinterType.NEMONIC_MINI) || (type == NPrinterType.NEMONIC_MIP201);
   }

   public boolean isSupportedPassword()
   {
      switch(type)
      {
         case NEMONIC:
         case NEMONIC_LABEL:
         case NEMONIC_MINI:
            return true;
         case NONE:
            return false;
         case NEMONIC_MIP201:
         default:
            return false;
      }
   }

   /**
    * Rebuilds the name from every part before the last underscore plus the new cartridge code,
    * e.g. AB_CD_W keeps AB_CD. isMini is evaluated on the old name. A name with no underscore, or
    * one like _W whose prefix is empty, is left unchanged.
    */
   public void setCartridgeType(NCartridgeType type)
   {
      String       printerName = "";
      String[]      codes;

      codes = name.split("_");
      if (codes.length >= 2)
      {
         for (int i = 0; i < codes.length - 1; i++)
         {
            if (i == 0)
            {
               printerName = codes[i];
            }
            else
            {
               printerName = printerName + "_" + codes[i];
            }
         }
      }

      if (printerName.isEmpty())
      {
         return;
      }

      String stringType = NCartridgeType.stringNameOf(type, isMini());
      setName(printerName + "_" + stringType);
   }

   public NCartridgeType getCartridgeType()
   {
      return NCartridgeType.stringValueOf(getCartridgeCode());
   }

   public int getOriginCartridgeType()
   {
      NCartridgeType type = getCartridgeType();
      return type.getOriginValue();
   }

   /**
    * Uses getType, so an inferred type counts. E.g. NEMONIC_MINI with verticalRes 1000 and 2 pages
    * gives (61000 + 20000) / 10 * 2 + 2000 = 18200. NEMONIC_MIP201 doubles the constant term, and
    * NONE gives 0.
    */
   public int getWaitTimeForPrint(int verticalRes, int pages)
   {
      int   waitTime;

      int lastPageCutRate;
      lastPageCutRate = 20000;

      switch (getType())
      {
         case NEMONIC_MINI:
            waitTime = ((verticalRes * 61) + lastPageCutRate) / 10 * pages + 2000;
            break;
         case NEMONIC:
         case NEMONIC_LABEL:
            waitTime = ((verticalRes * 24) + lastPageCutRate) / 10 * pages + 2000;
            break;
         case NEMONIC_MIP201:
            waitTime = ((verticalRes * 122) + lastPageCutRate * 2) / 10 * pages + 2000;
            break;
         case NONE:
         default:
            waitTime = 0;
            break;
      }

      return waitTime;
   }

   /**
    * Two printers are equal when their MAC addresses match, whatever their names or types, and
    * hashCode uses the same key.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }

      if (obj.getClass() != this.getClass())
      {
         return false;
      }

      final NPrinter printer = (NPrinter) obj;
      return this.getMacAddress().equals(printer.getMacAddress());
   }

   @Override
   public int hashCode()
   {
      return getMacAddress().hashCode();
   }

   @Override
   public String toString()
   {
      return String.format("NPrinter name=%s, macAddress=%s, type=%s", name, macAddress, type);
   }
}
