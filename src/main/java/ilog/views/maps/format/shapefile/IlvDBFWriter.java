/*
 * Writes a DBF attribute table through a seekable output. The constructor writes the header and
 * one 32-byte descriptor per attribute at once, then each writeAttributes call appends one
 * fixed-length record whose fields follow the header order. close must be the last call: it
 * appends the end marker and seeks back to patch the record count that the header left as zero.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.internalutil.IlvMapOutput;
import ilog.views.maps.internalutil.IlvRandomAccessDataOutput;
import ilog.views.maps.internalutil.IlvRandomAccessFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes feature attributes to a DBF file.
 */
public class IlvDBFWriter
{
    /**
     * Must be seekable, because close returns to byte offset 4 after every record has been
     * written.
     */
    private IlvRandomAccessDataOutput dataOutput = null;

    /**
     * Wraps dataOutput to write single bytes and little-endian shorts and ints; close sets it to
     * null, so the writer cannot be used afterwards.
     */
    private IlvMapOutput mapOutput = null;

    /**
     * Incremented once per writeAttributes call and written into the header only by close.
     */
    private int recordCount = 0;

    /**
     * Set by writeHeader to the sum of the field sizes plus one for the start-of-record byte; with
     * sizes 10, 5 and 1 it is 17.
     */
    private int recordLength = 0;

    private DecimalFormatSymbols formatSymbols =
        new DecimalFormatSymbols(Locale.ENGLISH);

    /**
     * The English symbols give a '.' separator; at most six fraction digits are kept, so
     * 3.14159265 becomes "3.141593".
     */
    private DecimalFormat decimalFormat =
        new DecimalFormat("##########.######", formatSymbols);



    /**
     * When null, writeField keeps the low 8 bits of each char; otherwise strings are encoded with
     * this charset.
     */
    private String charsetName = null;
    
    IlvDBFAttributeInfo attributeInfo;

    public IlvDBFWriter(IlvDBFAttributeInfo attributeInfo,
                        String pathname)
        throws IOException
    {
        this(attributeInfo, pathname, null);
    }

    public IlvDBFWriter(IlvDBFAttributeInfo attributeInfo,
                        String pathname,
                        String charsetName)
        throws IOException
    {
        this(attributeInfo, new IlvRandomAccessFile(pathname,"rw"), charsetName);
    }
    
    IlvDBFWriter(IlvDBFAttributeInfo attributeInfo,
                 IlvRandomAccessDataOutput output,
                 String charsetName)
        throws IOException
    {
        this.dataOutput = output;
        this.mapOutput = new IlvMapOutput(this.dataOutput);
        this.attributeInfo = attributeInfo;
        this.charsetName = charsetName;
        // Writing the header here puts it ahead of every record.
        writeHeader(this.attributeInfo);
    }

    public void close() throws IOException
    {
        // 0x1a is written after the last record.
        mapOutput.writeByte((byte)0x1a);
        mapOutput = null;
        dataOutput.seek(0L);
        IlvMapOutput mapOutput = new IlvMapOutput(dataOutput);
        // Offset 4 follows the version byte and the three date bytes, where writeHeader left a
        // zero record count.
        dataOutput.seek(4L);
        mapOutput.writeLittleInt(recordCount);
        dataOutput.close();
    }

    public void writeAttributes(IlvFeatureAttributeProperty attributes)
        throws IOException
    {
        recordCount++;
        mapOutput.writeByte(' '); // Start of record.
        if (attributes == null){
            // Write null data: zero bytes for every field. The record
            // length includes the start-of-record byte already written.
            byte[] blank = new byte[recordLength - 1];
            mapOutput.write(blank,0,blank.length);
        }

        else{

            // Fields are written in the same order as their descriptors, so each record lines up
            // with the header.
            for (int i = 0; i < attributeInfo.getAttributesCount(); i++){
                Class clazz = attributeInfo.getAttributeClass(i);
                String data = null;
                char padchar = 0x00;
                // Integers are written as decimal text, left-aligned and padded with spaces: 42 in
                // a 5-byte field becomes "42" plus three spaces. A missing attribute becomes an
                // all-blank field.
                if (clazz == IlvIntegerAttribute.class){
                    // Write numeric data, padded with blanks.
                    IlvIntegerAttribute intAttr =
                        (IlvIntegerAttribute)attributes.
                        getAttribute(attributeInfo.getAttributeName(i));

                    if (intAttr != null){
                        data = Integer.toString(intAttr.getValue());
                    }
                    else{
                        data = "";
                    }
                    padchar = 0x20;
                }

                else if (clazz == IlvBooleanAttribute.class){
                    
                    IlvBooleanAttribute booleanAttr =
                        (IlvBooleanAttribute)attributes.
                        getAttribute(attributeInfo.getAttributeName(i));

                    if (booleanAttr != null){
                        if (booleanAttr.isTrue()){
                            data = "Y";
                        }
                        else{
                            data = "F";
                        }
                    }
                    else{
                        data = "";
                    }
                    padchar = 0x00;
                }

                else if (clazz == IlvDoubleAttribute.class){
                    IlvDoubleAttribute doubleAttr =
                        (IlvDoubleAttribute)attributes.
                        getAttribute(attributeInfo.getAttributeName(i));


                    if (doubleAttr != null){
                        data = decimalFormat.format(doubleAttr.getValue());
                    }
                    else{
                        data = "";
                    }
                    padchar = 0x20;
                }

                else{
                    // Any class that is not integer, boolean or double is read as a string
                    // attribute and padded with zero bytes.
                    IlvStringAttribute stringAttr =
                        (IlvStringAttribute)attributes.
                        getAttribute(attributeInfo.getAttributeName(i));

                    if (stringAttr != null){
                        data = stringAttr.toString();
                    }
                    else{
                        data = "";
                    }
                    padchar = 0x00;
                }
                // writeField cuts or pads data to exactly the declared size, so the record length
                // stays fixed.
                writeField(mapOutput, data,
                           attributeInfo.getAttributeSize(i), padchar);
            }
        }
    }




    /**
     * Header layout: version byte 0x03, three date bytes, the record count at offset 4, the header
     * length, the record length, and 20 zero bytes, making 32 bytes. Then come the field
     * descriptors and a 0x0d terminator.
     */
    private void writeHeader(IlvDBFAttributeInfo attrInfo)
        throws IOException
    {
        mapOutput.writeByte(0x03);

        // Date of last update, left empty.

        mapOutput.writeByte(0);
        mapOutput.writeByte(0);
        mapOutput.writeByte(0);

        // Record count will be filled in in close method.

        mapOutput.writeLittleInt(0);

        // Next field is header length.
        int headerLength = 32 * attrInfo.getAttributesCount() + 1 + 32;
        
        // 32 bytes of fixed header, 32 per field and 1 for the terminator: with 3 fields,
        // 32*3+1+32 = 129.
        mapOutput.writeLittleShort((short)headerLength);

        // Now calculate the total length of a record.
        recordLength = 0;
        for (int i = 0; i < attrInfo.getAttributesCount(); i++){
            recordLength += attrInfo.getAttributeSize(i);
        }
        // The extra byte is the ' ' that writeAttributes writes at the start of each record.
        recordLength++;

        mapOutput.writeLittleShort((short)recordLength);

        // Write twenty empty bytes.
        byte[] empty = new byte[20];
        mapOutput.write(empty,0,empty.length);

        for (int i = 0; i < attrInfo.getAttributesCount(); i++){
            // Write field name.
            String fieldName = attrInfo.getAttributeName(i);
            // Names longer than 11 characters are cut to 10, so a 12-character name is stored as
            // its first 10 characters plus one zero byte; a name of exactly 11 is kept whole.
            if (fieldName.length() > 11){
                fieldName = fieldName.substring(0, 10);
            }
            writeField(mapOutput, fieldName, 11, (char)0x00);
            
            Class clazz = attrInfo.getAttributeClass(i);
            
            if (clazz == IlvIntegerAttribute.class
                || clazz == IlvDoubleAttribute.class){
                // Integers and doubles both use the numeric type 'N', booleans 'L', and everything
                // else 'C'.
                mapOutput.writeByte('N');
            }

            else if (clazz == IlvBooleanAttribute.class){
                mapOutput.writeByte('L');
            }

            else{
                mapOutput.writeByte('C');
            }
            // Four zero bytes follow the type code in each descriptor.
            mapOutput.writeLittleInt(0x00000000);

            // Attribute length.
            mapOutput.writeByte(attrInfo.getAttributeSize(i));

            // Decimal count.

            mapOutput.writeByte(clazz == IlvDoubleAttribute.class ? 3 : 0);

            // Field flags - set always to 0.
            mapOutput.writeLittleShort((short)0);

            // Autoincrement value - set always to 0.
            mapOutput.writeByte(0);
            mapOutput.writeLittleShort((short)0);

            // Set multi-user indicibility, also always 0.

            mapOutput.writeByte(0);

            // Write next 8 bytes
            byte[] temp = new byte[8];
            // The descriptor totals 11+1+4+1+1+2+1+2+1+8 = 32 bytes, matching the 32 per field
            // counted in headerLength.
            mapOutput.write(temp,0,temp.length);

        }
        // This terminator is the +1 in headerLength.
        mapOutput.writeByte((byte)0x0d);
    }


    /**
     * Always writes exactly size bytes: data beyond size is dropped, and the remainder is filled
     * with padchar.
     */
    private void writeField(IlvMapOutput output, String data, int size,
                            char padchar)
        throws IOException
    {
        byte[] dataBuffer = new byte[size];
        if (charsetName == null)
        {
            int dataLength = data.length();
            int i = 0;
            for (;i < dataLength && i < dataBuffer.length; i++)
            {
                // The cast keeps only the low 8 bits of each char.
                dataBuffer[i] = (byte)data.charAt(i);
            }
            
            for (;i < dataBuffer.length; i++)
            {
                dataBuffer[i] = (byte)padchar;
            }
            output.write(dataBuffer,0,size);
        }
        else
        {
            // An unknown charset name throws UnsupportedEncodingException, an IOException.
            // Truncation counts encoded bytes, not characters.
            byte[] dataBytes = data.getBytes(charsetName);
            int dataLength = dataBytes.length;
            int i = 0;
            for (;i < dataLength && i < dataBuffer.length; i++)
            {
                dataBuffer[i] = dataBytes[i];
            }
            
            for (;i < dataBuffer.length; i++)
            {
                dataBuffer[i] = (byte)padchar;
            }
            output.write(dataBuffer,0,size);
        }
    }

}
