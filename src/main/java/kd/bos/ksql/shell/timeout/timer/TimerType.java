package kd.bos.ksql.shell.timeout.timer;

/**
 * Names three timer kinds: timer, scheduled and self.
 */
public enum TimerType {
    timer
    ,scheduled
    ,self
}
