/*
 * Combines lists of big-endian 16-bit values stored as blocks in a bundled resource. merge looks
 * up each block's offset and length in an index resource through readIndexEntry, reads the bytes
 * into blockData with loadBlock, and folds each block into the running result in mergedData,
 * either as a sorted intersection or, through mergeBlocks, as a sorted union. The fields are
 * scratch state shared by these calls, so calls on one instance must not overlap.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceIndexMerger
{
  /**
   * Bytes of the block most recently loaded; null after a failed load and once merge ends.
   */
  private byte[] blockData = null;
  /**
   * Running result of the merge; null when the result is empty, which also ends the loop in merge.
   */
  private byte[] mergedData = null;
  /**
   * Scratch list of Byte objects, two per value, filled during one combine step and then copied
   * into mergedData.
   */
  private Vector pairBuffer = null;
  /**
   * True selects intersection, false union.
   */
  private boolean mergeEnabled = true;


  public ResourceIndexMerger(Porseman porseman)
  {
  }


  /**
   * Loads the blocks named by the given index entries and combines them in turn.
   * With merging enabled only the values found in every block are kept, otherwise
   * the sorted union of all blocks is built.
   * Returns the combined byte array, or null when it is empty or on error.
   */
  public final byte[] merge(short[] indexes)
  {
    short[] emptyEntry = new short[2];
    byte[] dataBlock;
    try
    {
      // An empty array throws at indexes[0] and, like any failure inside the try, makes merge
      // return null.
      short numBlocks = (short)indexes.length;
      loadBlock(readIndexEntry(indexes[0]));
      // With a single index, that block is returned unchanged.
      this.mergedData = this.blockData;
      // Stops early once an intersection leaves nothing, since further blocks cannot add values
      // back.
      for (short i = 1;  i < numBlocks && this.mergedData != null; i++)
      {
        // If this block fails to load, blockData is null and the length read below throws, so
        // merge returns null.
        loadBlock(readIndexEntry(indexes[i]));
        if (this.mergeEnabled)
        {
          // Keep only the values present in both sorted arrays.
          this.pairBuffer = new Vector();
          int sizeList = this.mergedData.length / 2;
          int sizeNew = this.blockData.length / 2;
          byte[] shortBytes = new byte[2];
          int j = 0;
          int k = 0;
          // Both lists must be sorted ascending by signed short value for this walk; e.g. [2,5,9]
          // and [5,9,11] keep 5 and 9: 2<5 advances k, then two matches advance both pointers.
          while ((k < sizeList) && (j < sizeNew))
          {
            shortBytes[1] = this.mergedData[((k << 1) + 1)];
            shortBytes[0] = this.mergedData[(k << 1)];
            short val1 = readShort(shortBytes);
            shortBytes[1] = this.blockData[((j << 1) + 1)];
            shortBytes[0] = this.blockData[(j << 1)];
            short val2 = readShort(shortBytes);
            if (val1 == val2)
            {
              appendPair(k, (byte)1);
              k++;
              j++;
            }
            else if (val1 > val2)
            {
              j++;
            }
            else
            {
              k++;
            }
          }
          // An empty intersection leaves mergedData null.
          this.mergedData = null;
          int finalSize;
          if ((finalSize = this.pairBuffer.size()) != 0)
          {
            this.mergedData = new byte[finalSize];
            for (int finalIndex = 0; finalIndex < finalSize; finalIndex++)
            {
              this.mergedData[finalIndex] = ((Byte)this.pairBuffer.elementAt(finalIndex)).byteValue();
            }
          }
          this.pairBuffer.removeAllElements();
          this.pairBuffer = null;
        }
        else
        {
          mergeBlocks();
        }
      }
      this.blockData = null;
      dataBlock = this.mergedData;
    }
    catch (Exception ex)
    {
      dataBlock = null;
      ex.printStackTrace();
    }
    return dataBlock;
  }

  public static short readShort(byte[] bytes)
  {
    // Big-endian; masking stops sign extension, e.g. {0x01, 0x02} gives 258 and {0x00, 0xFF} gives
    // 255 rather than -1.
    return (short)((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
  }

  private short[] readIndexEntry(short fileIndex)
  {
    short[] entry = new short[2];
    try
    {
      InputStream indexStream;
      // A missing index resource yields null.
      if ((indexStream = getClass().getResourceAsStream("/mth.da/mth.wk/info.inf")) == null)
      {
        return null;
      }
      // Entries are 4 bytes each, block offset then block length as shorts, so entry 3 starts at
      // byte 12.
      indexStream.skip(fileIndex << 2);
      byte[] byteBuffer = new byte[2];
      new DataInputStream(indexStream).readFully(byteBuffer);
      entry[0] = readShort(byteBuffer);
      new DataInputStream(indexStream).readFully(byteBuffer);
      entry[1] = readShort(byteBuffer);
      indexStream.close();
    }
    catch (Exception ex)
    {
      entry = null;
      ex.printStackTrace();
    }
    return entry;
  }

  /**
   * Reads a block from "search.inf" at the offset and with the length given by the entry.
   */
  private void loadBlock(short[] entry)
  {
    try
    {
      // Cleared first so a missing resource or failed read leaves null rather than the previous
      // block.
      this.blockData = null;
      InputStream searchStream;
      if ((searchStream = getClass().getResourceAsStream("/mth.da/mth.wk/search.inf")) == null)
      {
        return;
      }
      // Skips to the block's offset and reads exactly entry[1] bytes; readFully throws if the
      // resource ends first, which is caught below.
      searchStream.skip(entry[0]);
      this.blockData = new byte[entry[1]];
      System.out.println(" itrm0" + entry[0] + "item 1" + entry[1]);
      new DataInputStream(searchStream).readFully(this.blockData);
      searchStream.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void appendPair(int index, byte sourceList)
  {
    // Copies the value at index from mergedData when sourceList is 1, otherwise from blockData, as
    // its two bytes in order.
    if (sourceList == 1)
    {
      this.pairBuffer.addElement(new Byte(this.mergedData[(index << 1)]));
      this.pairBuffer.addElement(new Byte(this.mergedData[((index << 1) + 1)]));
    }
    else
    {
      this.pairBuffer.addElement(new Byte(this.blockData[(index << 1)]));
      this.pairBuffer.addElement(new Byte(this.blockData[((index << 1) + 1)]));
    }
  }

  /**
   * Walks two sorted arrays of 2-byte values with two pointers
   * and builds their sorted union.
   */
  private void mergeBlocks()
  {
    byte[] shortBytes = new byte[2];
    this.pairBuffer = new Vector();
    int sizeList = this.mergedData.length / 2;
    int sizeNew = this.blockData.length / 2;
    int i = 0;
    int j = 0;
    // Equal values are emitted once, so values present in both lists are not duplicated; e.g.
    // [2,5] and [3,5] give [2,3,5].
    while ((j < sizeList) && (i < sizeNew))
    {
      shortBytes[1] = this.mergedData[((j << 1) + 1)];
      shortBytes[0] = this.mergedData[(j << 1)];
      short val1 = readShort(shortBytes);
      shortBytes[1] = this.blockData[((i << 1) + 1)];
      shortBytes[0] = this.blockData[(i << 1)];
      short val2 = readShort(shortBytes);
      if (val1 == val2)
      {
        appendPair(j, (byte)1);
        j++;
        i++;
      }
      else if (val1 > val2)
      {
        appendPair(i, (byte)2);
        i++;
      }
      else
      {
        appendPair(j, (byte)1);
        j++;
      }
    }
    // Only one of the two tail loops has work, appending what remains of the longer list in order.
    while (i < sizeNew)
    {
      appendPair(i, (byte)2);
      i++;
    }
    while (j < sizeList)
    {
      appendPair(j, (byte)1);
      j++;
    }
    this.mergedData = null;
    int finalSize;
    if ((finalSize = this.pairBuffer.size()) != 0)
    {
      this.mergedData = new byte[finalSize];
      for (int k = 0; k < finalSize; k++)
      {
        this.mergedData[k] = ((Byte)this.pairBuffer.elementAt(k)).byteValue();
      }
    }
    this.pairBuffer.removeAllElements();
    this.pairBuffer = null;
  }

  /**
   * Must be set before merge to choose intersection or union for its combine steps.
   */
  public final void setMergeEnabled(boolean enabled)
  {
    this.mergeEnabled = enabled;
  }
}
