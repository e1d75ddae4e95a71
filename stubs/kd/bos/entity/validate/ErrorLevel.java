/* Stand-in for the host platform (kd.bos.*): how grave a validation error is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
