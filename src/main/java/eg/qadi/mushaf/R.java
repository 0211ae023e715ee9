package eg.qadi.mushaf;

public final class R {
  public static final class raw { public static final int adhan = 0x7f020000, dhikr_default = 0x7f020001, dhikr_qadi = 0x7f020002, madinah = 0x7f020003, madinah_takbir = 0x7f020004, makkah = 0x7f020005, makkah_takbir = 0x7f020006, qadi = 0x7f020007, qadi_takbir = 0x7f020008, reminder_full = 0x7f020009, reminder_salah = 0x7f02000a, takbir = 0x7f02000b; }
  public static final class mipmap { public static final int ic_launcher = 0x7f010000; }
  public static final class string { public static final int app_name = 0x7f030000; }
}
