package syvavo.routercontrol;

/**
 * 资源常量（正常情况下应自动生成）
 */
public final class R {
  private R() {
  }

  /**
   * 字符串资源常量类
   */
  public static final class string {
    private string() {
    }

    public static int all_devices = 2131755035;
    public static int app_name = 2131755037;
    public static int default_login_url = 2131755049;
    public static int disable = 2131755050;
    public static int enable = 2131755051;
    public static int enter_login_passcode_tip = 2131755052;
    public static int enter_login_url_tip = 2131755053;
    public static int label_device_selection = 2131755062;
    public static int label_operation_log = 2131755063;
    public static int label_system_config = 2131755064;
    public static int log_tip = 2131755065;
    public static int password = 2131755166;
    public static int reboot = 2131755172;
    public static int reboot_confirm_message = 2131755173;
    public static int reboot_confirm_negative = 2131755174;
    public static int reboot_confirm_positive = 2131755175;
    public static int reboot_confirm_title = 2131755176;
    public static int select_device_prompt = 2131755181;
    public static int select_device_tip = 2131755182;
  }

  /**
   * ID资源常量类
   */
  public static final class id {
    private id() {
    }

    public static int dialog_negative_button = 2131296411;  // 重启对话框取消按钮
    public static int dialog_positive_button = 2131296412;   // 重启对话框确认按钮
    public static int textView = 2131296716;                // 主标题TextView（用于长按触发配置）
    public static int logTextView = 2131296505;             // 日志显示区域（用于长按清空）
    public static int enableButton = 2131296440;            // 启用按钮
    public static int disableButton = 2131296417;           // 禁用按钮
    public static int rebootButton = 2131296623;            // 重启路由器按钮
    public static int spinner_device = 2131296673;          // 设备选择Spinner
    public static int dialog_cancel_button = 2131296406;
    public static int dialog_icon = 2131296407;
    public static int dialog_loginPasscodeEditText = 2131296408;
    public static int dialog_loginUrlEditText = 2131296409;
    public static int dialog_message = 2131296410;
    public static int dialog_save_button = 2131296413;
    public static int dialog_title = 2131296414;
  }

  /**
   * 数组资源常量类
   */
  public static final class array {
    private array() {
    }

    public static int device_names = 2130903040;  // 设备名称数组
    public static int mac_addresses = 2130903041; // MAC地址数组
  }

  /**
   * 布局资源常量类
   */
  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131492892;              // 主界面布局
    public static int dialog_settings = 2131492910;            // 系统配置对话框布局
    public static int dialog_kid_confirm = 2131492909;         // 重启确认对话框布局
    public static int spinner_item_white = 2131492972;         // Spinner选中项布局
    public static int spinner_dropdown_white = 2131492971;     // Spinner下拉列表布局
  }

  /**
   * 颜色
   */
  public static final class color {
    private color() {
    }

    public static int primary_coral = 2131100399;
    public static int primary_coral_dark = 2131100400;
    public static int primary_coral_light = 2131100401;
    public static int soft_green = 2131100420;
    public static int soft_green_dark = 2131100421;
    public static int soft_green_light = 2131100422;
    public static int warm_orange = 2131100441;
    public static int warm_orange_dark = 2131100442;
    public static int warm_orange_light = 2131100443;
    public static int warm_bg = 2131100439;
    public static int warm_bg_light = 2131100440;
    public static int card_bg = 2131099691;
    public static int card_bg_secondary = 2131099692;
    public static int text_primary = 2131100435;
    public static int text_secondary = 2131100436;
    public static int text_hint = 2131100433;
    public static int soft_gray = 2131100417;
    public static int soft_gray_dark = 2131100418;
    public static int soft_gray_light = 2131100419;
    public static int text_on_primary = 2131100434;
    public static int divider_color = 2131099739;
    public static int border_light = 2131099682;
    public static int shadow_color = 2131100416;
    public static int white = 2131100444;
    public static int status_error = 2131100423;
    public static int status_success = 2131100425;
    public static int status_warning = 2131100426;
    public static int status_info = 2131100424;
    public static int black = 2131099681;
  }

  /**
   * 图片资源常量类
   */
  public static final class drawable {
    private drawable() {
    }

    public static int ic_device = 2131230857;                // 设备图标
    public static int ic_expand = 2131230858;
    public static int ic_log = 2131230860;                   // 日志图标
    public static int ic_settings = 2131230869;              // 系统设置图标
    public static int warm_background = 2131230944;
    public static int warm_button_disable = 2131230945;
    public static int warm_button_enable = 2131230946;
    public static int warm_button_primary = 2131230947;
    public static int warm_button_reboot = 2131230948;
    public static int warm_button_secondary = 2131230949;
    public static int warm_card_bg = 2131230950;
    public static int warm_card_secondary = 2131230951;
    public static int warm_dialog_bg = 2131230952;
    public static int warm_dot_coral = 2131230953;
    public static int warm_dot_green = 2131230954;
    public static int warm_dot_orange = 2131230955;
    public static int warm_edittext_bg = 2131230956;
    public static int warm_gradient_top = 2131230957;
    public static int warm_icon_button_active = 2131230958;
    public static int warm_icon_button_bg = 2131230959;
    public static int warm_icon_circle_bg = 2131230960;
    public static int warm_icon_circle_small = 2131230961;
    public static int warm_log_bg = 2131230962;
    public static int warm_spinner_bg = 2131230963;
  }

  /**
   * 样式资源常量类
   */
  public static final class style {
    private style() {
    }

    public static int Base_Theme_RouterControl = 2131820664;  // 基础主题
    public static int Theme_RouterControl = 2131821170;       // 路由器控制主题
    public static int WarmCardStyle = 2131821285;
    public static int WarmEditTextStyle = 2131821286;
    public static int WarmLabelStyle = 2131821287;
    public static int WarmTitleStyle = 2131821288;
  }

  /**
   * XML配置资源常量类
   */
  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131951616;            // 备份规则配置
    public static int data_extraction_rules = 2131951617;   // 数据提取规则配置
    public static int network_security_config = 2131951618;   // 网络安全配置
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ico = 2131623936;                      // 启动图标
  }
}
