package kd.bos.instance;

/**
 * Stand-in for the platform's Instance: the id of this server process, from the system property
 * "instance.id", else the process id.
 */
public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instance.id", String.valueOf(ProcessHandle.current().pid()));
    }
}
