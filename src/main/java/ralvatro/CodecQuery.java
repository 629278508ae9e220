/*
 * Value object for profile, level and secure flag, with equals and hashCode kept consistent so it
 * can serve as a hash key.
 */
package ralvatro;

import java.util.Arrays;

public class CodecQuery
{
  public int[] extras;
  public int level;
  public int profile;
  public boolean secure;
  
  public CodecQuery() {}
  
  public CodecQuery(int profile, int level, boolean secure, int[] extras)
  {
    this.profile = profile;
    this.level = level;
    this.secure = secure;
    this.extras = extras;
  }
  
  @Override
  public boolean equals(Object other)
  {
    boolean bool = true;
    if (this == other) {
      return true;
    }
    if (!(other instanceof CodecQuery)) {
      return false;
    }
    CodecQuery query = (CodecQuery)other;
    if ((query.profile != profile) || (query.level != level) || (query.secure != secure)) {
      bool = false;
    }
    // extras only take part in the comparison for secure queries
    if ((bool) && (secure)) {
      return Arrays.equals(query.extras, extras);
    }
    return bool;
  }
  
  @Override
  public int hashCode()
  {
    // Extras are left out of the hash, which matches equals, where extras count only for secure
    // queries. For example, profile 1, level 2 and secure give 32768 + 62 + 17 = 32847.
    int i = profile << 15;
    int j = level * 31 + i;
    if (secure) {
      j += 17;
    }
    return j;
  }
}
