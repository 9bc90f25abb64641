/*
 * Holds an item list, a length and a byte array; marked Cloneable.
 */
package midavia.sqlitecommon;

import java.util.List;

public class Blob implements Cloneable {

    protected List items = null;
    protected int length = 0;
    protected byte[] data = null;

}
