package prilavel.com;

import java.io.InputStream;

public final class InfoTableLoader
{
    private short[] infoTable;
    private Porseman app;

    public InfoTableLoader(Porseman porseman1)
    {
        app = porseman1;
        loadInfo();
    }

    /**
     * Reads the "info" resource as 16-bit values, two bytes each; a trailing odd byte is ignored.
     */
    private void loadInfo()
    {
        String s = new StringBuffer().append(Settings.dataPath).append("info").toString();
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            // A missing resource leaves the table null.
            if(inputstream == null)
            {
                infoTable = null;
                return;
            }
            infoTable = new short[inputstream.available() / 2];
            byte buffer[] = new byte[2];
            int i = 0;
            do
            {
                if(i >= infoTable.length)
                    break;
                inputstream.read(buffer);
                infoTable[i] = ImageUtil.toShort(buffer[0], buffer[1]);
                i++;
            } while(true);
            inputstream.close();
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
    }
}
