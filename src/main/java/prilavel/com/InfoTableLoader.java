/*
 * Loads the resource "info" under Settings.dataPath once, at construction, into an array of 16-bit
 * values, each built by ImageUtil.toShort from two consecutive bytes. If the resource cannot be
 * opened the table is set to null, and any exception is printed rather than thrown.
 */
package prilavel.com;

import java.io.InputStream;

public final class InfoTableLoader
{
    private short[] infoTable;
    private Porseman app;

    public InfoTableLoader(Porseman porseman)
    {
        app = porseman;
        loadInfo();
    }

    private void loadInfo()
    {
        String path = new StringBuffer().append(Settings.dataPath).append("info").toString();
        try
        {
            // This stream is only a presence check and is closed at once; DataReader then reads
            // the bytes itself.
            InputStream inputstream = getClass().getResourceAsStream(path);
            if(inputstream == null)
            {
                infoTable = null;
                return;
            }
            inputstream.close();
            // The whole resource is read, however its stream sizes or splits it.
            byte buffer[] = DataReader.readResource(path);
            // An odd trailing byte is dropped: 5 bytes give 2 entries.
            infoTable = new short[buffer.length / 2];
            int i = 0;
            do
            {
                if(i >= infoTable.length)
                    break;
                infoTable[i] = ImageUtil.toShort(buffer[i * 2], buffer[i * 2 + 1]);
                i++;
            } while(true);
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
    }
}
