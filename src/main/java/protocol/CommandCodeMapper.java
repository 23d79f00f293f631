package protocol;

/**
 * Maps the command codes that NPrinterController keeps in lastCommandCode to the reply cases of
 * its receiveData. Codes run from 1; code 1 means no command waits for a reply.
 */
public abstract class CommandCodeMapper {

    /**
     * The codes 1 to size, each at its index.
     */
    public static int[] codeTable(int size) {
        int[] codes = new int[size];
        for (int i = 0; i < size; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int indexOf(int code) {
        return code - 1;
    }
}
