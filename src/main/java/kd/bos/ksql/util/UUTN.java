/*
 * Builds unique names for temporary database objects from a prefix, a server id and a random UUID.
 * The server id is computed once per class load and shared by every instance. Each instance keeps
 * its prefix and random part, and toString joins them into the name. The static checks tell names
 * apart only by their leading prefix.
 */
package kd.bos.ksql.util;

import java.security.SecureRandom;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Universal Unique Temporary Name
 */
public class UUTN {

    public final static String GLOBAL_TEMPORARY_TABLE_PREFIX = "GZT";

	public final static String TABLE_PREFIX = "VT";
    public final static String SEQUENCE_PREFIX = "ZS";
    public final static String CONSTRAINT_PREFIX = "ZC";
    public final static String TRIGGER_PREFIX = "ZR";//虚拟表触发器


	private final static Logger logger = Logger.getLogger(UUTN.class);
	public final String valueAfterMD5;
	private static SecureRandom mySecureRand = new SecureRandom();
	//服务器id
	public static final String S_ID = normalize(UUTNSource.getUniqueSource().hashCode());
    public final String prefix;

	public UUTN() {
        this.prefix = TABLE_PREFIX;
        this.valueAfterMD5 = getRandomGUID();
	}

    public UUTN(String prefix) {
        this.prefix = prefix;
        this.valueAfterMD5 = getRandomGUID();
    }

    public UUTN(boolean isFULL) {
        this.prefix = TABLE_PREFIX;
        this.valueAfterMD5 = getRandomGUID(isFULL);
    }

    public UUTN(boolean isFULL, String prefix) {
        this.prefix = prefix;
        this.valueAfterMD5 = getRandomGUID(isFULL);
    }


    private String getRandomGUID() throws UUTNException {
		// The 36-character UUID string, stripped of its four dashes, leaves 32 uppercase hex
		// characters.
		return UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
	}


	/**
	 * isFULL Not implement
	 */
	private String getRandomGUID(boolean isFULL) throws UUTNException {
		// The flag is ignored, so both overloads give the same kind of value.
		return getRandomGUID();
	}

    public static boolean isTempTable(String tablename) {
        // This is a case-sensitive prefix test, and a null name returns false.
        return null != tablename && tablename.startsWith(TABLE_PREFIX);
    }

    public static boolean isGlobalTempTable(String tablename) {
        return null != tablename && tablename.startsWith(GLOBAL_TEMPORARY_TABLE_PREFIX);
    }

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        String temp = S_ID + valueAfterMD5;
        // The UUID part is always 32 characters, so its last 16 come only from the UUID and drop
        // the server id; a constraint name is therefore prefix plus 16 characters, and the test
        // also matches "zc".
        if (prefix.equalsIgnoreCase(CONSTRAINT_PREFIX)) {
            sb.append(temp.substring(temp.length() - 16));
        } else {
            sb.append(S_ID);
            sb.append(valueAfterMD5);
        }
        return sb.toString();
	}

	private static final String normalize(long l) {
		return Long.toString(l, 35).toUpperCase().replaceAll("-", "Z");
	}
}
