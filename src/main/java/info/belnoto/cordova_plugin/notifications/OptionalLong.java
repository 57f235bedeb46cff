/*
 * Holds an optional long: a value plus a flag set only by of. getAsLong on an empty instance
 * returns 0 instead of failing, so callers check isPresent first.
 */
package info.belnoto.cordova_plugin.notifications;

class OptionalLong {
  private long value;
  private boolean defined;

  private OptionalLong() { this.defined = false;  }

  private OptionalLong(long l) {
    this.defined = true;
    this.value = l;
  }

  public static OptionalLong of(long value) {
    return new OptionalLong(value);
  }

  public static OptionalLong empty() {
    return new OptionalLong();
  }

  public boolean isPresent() {
    return this.defined;
  }

  public long getAsLong() {
    return this.value;
  }
}
