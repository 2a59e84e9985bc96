/*
 * Holds one purchasable item's display text, code, point amount, price and icon, plus isValid and
 * isAvailable flags and the numeric codes for why an item is unavailable.
 */
package game.syronor.billing;

import android.graphics.drawable.Drawable;

public class SyronorSku {

    public String title;//タイトル
    public String pointString;//ポイントの説明文
    public String itemDetail;//説明
    public String itemCode;//コード
    public int point;//ポイント
    public int type;//復元用区別用のタイプ
    public double price;
    public String priceString;

    public Drawable iconImage;
    /**
     * Both flags start true, so an item counts as valid and available until code clears them.
     */
    public boolean isValid = true;
    public boolean isAvailable = true;
    /**
     * Reason codes run from 2 to 5; none of them uses 0 or 1.
     */
    protected static final int SKU_NOT_AVAILABLE_OVER_POINT = 2;
    protected static final int SKU_NOT_AVAILABLE_OVER_LIMIT = 3;
    protected static final int SKU_NOT_AVAILABLE_ALREADY_OWNED = 4;
    protected static final int SKU_NOT_AVAILABLE_INVALID = 5;

    public SyronorSku(){}

    /**
     * Leaves price, priceString, type and iconImage at their defaults.
     */
    public SyronorSku(String code, String title, int point) {
        this.itemCode = code;
        this.title = title;
        this.point = point;
    }
}
