/*
 * Reads a string table resource: a leading short sizes the array, then UTF strings fill it in
 * order until the stream ends.
 */
import java.io.DataInputStream;
import java.io.EOFException;

public class StringTableLoader
{
    public String[] readStringTable(final String name) {
        String readUTF = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(name));
            final String[] array = new String[dataInputStream.readShort()];
            int n = 0;
            while (true) {
                try {
                    readUTF = dataInputStream.readUTF();
                    array[n++] = readUTF;
                }
                catch (EOFException ex) {
                    break;
                }
            }
            dataInputStream.close();
            return array;
        }
        catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }
}
