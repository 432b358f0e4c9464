package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    /** <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
    "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
    "<code>#<i>aarrggbb</i></code>".
    @attr description
    @attr ref androidx.cardview.R.styleable#CardView_cardBackgroundColor
    */
    public static final int cardBackgroundColor = 0x7f030077;
    /** Corner radius of the CardView, in dp. If this value is larger than half of the small edge of
     * the card, the radius is clamped to half of the edge.
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_cardCornerRadius
     */
    public static final int cardCornerRadius = 0x7f030078;
    /** Base elevation of the CardView, in dp.
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_cardElevation
     */
    public static final int cardElevation = 0x7f030079;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_cardMaxElevation
     */
    public static final int cardMaxElevation = 0x7f03007b;
    /** Applies padding to the corners on older platforms to avoid content overlap with rounded
     * corners. Not necessary if you are not displaying any text or important information in the
     * corners
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_cardPreventCornerOverlap
     */
    public static final int cardPreventCornerOverlap = 0x7f03007c;
    /**
     * @attr ref androidx.cardview.R.styleable#CardView_cardUseCompatPadding
     */
    public static final int cardUseCompatPadding = 0x7f03007d;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_contentPadding
     */
    public static final int contentPadding = 0x7f0300cb;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingBottom
     */
    public static final int contentPaddingBottom = 0x7f0300cc;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingLeft
     */
    public static final int contentPaddingLeft = 0x7f0300cd;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingRight
     */
    public static final int contentPaddingRight = 0x7f0300ce;
    /** <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
     * @attr description
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingTop
     */
    public static final int contentPaddingTop = 0x7f0300cf;
    public static final int cardViewStyle = 0x7f03007e;

    private attr() {}
  }

  public static final class color {
    /**
     * @color androidx.cardview.R.color#cardview_dark_background
     */
    public static final int cardview_dark_background = 0x7f05003d;
    /**
     * @color androidx.cardview.R.color#cardview_light_background
     */
    public static final int cardview_light_background = 0x7f05003e;
    /**
     * @color androidx.cardview.R.color#cardview_shadow_end_color
     */
    public static final int cardview_shadow_end_color = 0x7f05003f;
    /**
     * @color androidx.cardview.R.color#cardview_shadow_start_color
     */
    public static final int cardview_shadow_start_color = 0x7f050040;

    private color() {}
  }

  public static final class dimen {
    /**
     * @dimen androidx.cardview.R.dimen#cardview_default_elevation
     */
    public static final int cardview_default_elevation = 0x7f06005c;
    /**
     * @dimen androidx.cardview.R.dimen#cardview_default_radius
     */
    public static final int cardview_default_radius = 0x7f06005d;
    /**
     * @dimen androidx.cardview.R.dimen#cardview_compat_inset_shadow
     */
    public static final int cardview_compat_inset_shadow = 0x7f06005b;

    private dimen() {}
  }

  public static final class style {
    /** @style androidx.cardview.R.style#Base_CardView
     */
    public static final int Base_CardView = 0x7f110010;
    /** Default CardView theme. CardView uses this theme if a theme is not specified.
     * @style androidx.cardview.R.style#CardView
     */
    public static final int CardView = 0x7f1100e0;
    /** CardView with dark theme.
     * @style androidx.cardview.R.style#CardView_Dark
     */
    public static final int CardView_Dark = 0x7f1100e1;
    /** CardView with light theme.
     * @style androidx.cardview.R.style#CardView_Light
     */
    public static final int CardView_Light = 0x7f1100e2;

    private style() {}
  }

  public static final class styleable {
    /** Attributes that can be used with a CardView.
  <p>Includes the following attributes:</p>
  <table>
  <colgroup align="left" />
  <colgroup align="left" />
  <tr><th>Attribute</th><th>Description</th></tr>
  <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td>The minimum width the view can
        be, in pixels</td></tr>
   <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td>The minimum height the
        view can be, in pixels</td></tr>
   <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td>Background 
        color for CardView.</td></tr>
   <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td>Corner radius for 
        CardView, in pixels.</td></tr>
   <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td>Elevation for
        CardView.</td></tr>
   <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td>Maximum
        elevation for CardView.</td></tr>
   <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td>Add
        padding in API v21+ as well to have the same measurements with previous versions.</td></tr>
   <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td>Add
        padding to have the CardView measure as Pre-L-release.</td></tr>
   <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td>Inner padding
        between the edges of the Card and children of the CardView.</td></tr>
   <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td>Inner 
        padding between the bottom edge of the Card and children of the CardView.</td></tr>
   <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td>Inner 
        padding between the left edge of the Card and children of the CardView.</td></tr>
   <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td>Inner 
        padding between the right edge of the Card and children of the CardView.</td></tr>
   <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td>Inner 
        padding between the top edge of the Card and children of the CardView.</td></tr>
   </table>
   @see #CardView_android_minWidth
   @see #CardView_android_minHeight
   @see #CardView_cardBackgroundColor
   @see #CardView_cardCornerRadius
   @see #CardView_cardElevation
   @see #CardView_cardMaxElevation
   @see #CardView_cardPreventCornerOverlap
   @see #CardView_cardUseCompatPadding
   @see #CardView_contentPadding
   @see #CardView_contentPaddingBottom
   @see #CardView_contentPaddingLeft
   @see #CardView_contentPaddingRight
   @see #CardView_contentPaddingTop
   */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f030077, 0x7f030078,
      0x7f030079, 0x7f03007b, 0x7f03007c, 0x7f03007d,
      0x7f0300cb, 0x7f0300cc, 0x7f0300cd, 0x7f0300ce,
      0x7f0300cf
    };
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minWidth}
      attribute's value can be found in the {@link #CardView} array.
      @attr name android:minWidth
    */
    public static final int CardView_android_minWidth = 0;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minHeight}
      attribute's value can be found in the {@link #CardView} array.
      @attr name android:minHeight
    */
    public static final int CardView_android_minHeight = 1;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
      "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
      "<code>#<i>aarrggbb</i></code>".
      @attr name androidx.cardview:cardBackgroundColor
    */
    public static final int CardView_cardBackgroundColor = 2;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
      attribute's value can be found in the {@link #CardView} array.


      <p>Corner radius of the CardView, in dp. If this value is larger than half of the small edge of
     * the card, the radius is clamped to half of the edge.
      @attr name androidx.cardview:cardCornerRadius
    */
    public static final int CardView_cardCornerRadius = 3;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
      attribute's value can be found in the {@link #CardView} array.


      <p>Base elevation of the CardView, in dp.
      @attr name androidx.cardview:cardElevation
    */
    public static final int CardView_cardElevation = 4;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:cardMaxElevation
    */
    public static final int CardView_cardMaxElevation = 5;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
      attribute's value can be found in the {@link #CardView} array.


      <p>Applies padding to the corners on older platforms to avoid content overlap with rounded
     * corners. Not necessary if you are not displaying any text or important information in the
     * corners
      @attr name androidx.cardview:cardPreventCornerOverlap
    */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
      attribute's value can be found in the {@link #CardView} array.


      <p>Add padding to have the CardView measure as Pre-L-release.
      @attr name androidx.cardview:cardUseCompatPadding
    */
    public static final int CardView_cardUseCompatPadding = 7;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:contentPadding
    */
    public static final int CardView_contentPadding = 8;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:contentPaddingBottom
    */
    public static final int CardView_contentPaddingBottom = 9;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:contentPaddingLeft
    */
    public static final int CardView_contentPaddingLeft = 10;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:contentPaddingRight
    */
    public static final int CardView_contentPaddingRight = 11;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
      attribute's value can be found in the {@link #CardView} array.


      <p>May be a dimension value, which is a floating point number appended with a unit such as
     * "<code><i>14.5</i>sp</code>". Available units are: px (pixels), dp (density-independent
     * pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
      @attr name androidx.cardview:contentPaddingTop
    */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
