package com.pelrotec.signage;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131427328;
    public static int device_admin_description = 2131427329;
    public static int device_admin_explanation = 2131427330;

    private string() {}
  }

  public static final class xml {
    public static int device_admin_receiver = 2131623937;
    public static int data_extraction_rules = 2131623936;

    private xml() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131034193;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131492864;

    private style() {}
  }
}
