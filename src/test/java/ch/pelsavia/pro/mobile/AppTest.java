package ch.pelsavia.pro.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends Host {
  @Test public void bootRepliesWithThePhonesState() throws Exception {
    JSONObject boot = (JSONObject) value("boot", "{}");
    assertEquals("1.1.1", boot.getString("appVersion"));
    assertEquals(false, boot.getBoolean("paired"));
  }
}
