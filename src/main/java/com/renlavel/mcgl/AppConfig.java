/*
 * Holds the app's build-time settings: the selected environment and market, plus URLs built from
 * the environment's host when the interface is initialised.
 */
package com.renlavel.mcgl;

public interface AppConfig {

  /**
   * Each host ends with "/", so the paths appended below join it without a separator.
   */
  public static enum Environment2 {
    FOR_DEV("m.dev.shop.example/", "app/Menu_Link_dev.xml"),
    FOR_TEST("m.tst.shop.example/", "app/Menu_Link_tst.xml"),
    FOR_TEST2("m.tst2.shop.example/", "app/Menu_Link_With_Talk_tst2.xml"),
    FOR_STAGE("mo.shop.example/", "app/Menu_Link_With_Talk_mo.xml"),
    FOR_RELEASE("m.shop.example/", "app/Menu_Link_With_Talk.xml");
    
    private String host;
    private String menuPath;
    
    private Environment2(String host, String menuPath) {
      this.host = host;
      this.menuPath = menuPath;
    }

    public String getHost() {
      return this.host;
    }
    
    public String getMenuPath() {
      return this.menuPath;
    }
  }
  
  public static enum Market {
    /**
     * Each channel name equals the name of its constant.
     */
    XIAOMI("XIAOMI"),
    WANDOUJIA("WANDOUJIA"),
    BAIDU("BAIDU"),
    TENCENTQQ("TENCENTQQ"),
    APP360("APP360"),
    GOOGLE("GOOGLE"),
    COM91("COM91"),
    HIAPK("HIAPK");

    private String channelName;

    private Market(String channelName) {
      this.channelName = channelName;
    }

    public String getChannelName() {
      return channelName;
    }
  }
  
  public final static String[] tabNames = {"StartIndex" , "Home", "Basket", "Delivery", "MyPage", "talk", "BaseHome"};

  /**
   * Changing this constant changes every URL below at once. Because they go through getHost(),
   * they are not compile-time constants and are computed when the interface is initialised.
   */
  public static final Environment2 environment = Environment2.FOR_RELEASE;
  public static final Market market = Market.TENCENTQQ;
  
  public static final String httpBaseUrl = "http://" + environment.getHost();
  public static final String httpsBaseUrl = "https://" + environment.getHost();
  public static final String menuLinkUrl = httpsBaseUrl + environment.getMenuPath();
  public static final String updateInfoUrl = httpsBaseUrl + "app/update_info.xml";
  public static final String tclickIntroUrl = httpBaseUrl + "mobile/common/tclick.jsp?tclick=m_gl_cn_intro";
  /**
   * Only FOR_RELEASE selects the production endpoint; every other environment gets the test one.
   */
  public static final String eximbayUrl = environment == Environment2.FOR_RELEASE ? "https://secureapi.eximbay.com/" : "https://secureapi.test.eximbay.com/";

  public static final String defaultPage = null; 
    
}
