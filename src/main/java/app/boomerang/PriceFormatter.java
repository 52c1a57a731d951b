package app.boomerang;

import android.content.Context;

import com.beltavan.boomerangmaker.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** The plans' prices from billing, and their labels. */
public class PriceFormatter {
    public static String currency = "";
    /** Lifetime purchase. */
    public static BigDecimal lifetimePrice;
    /** Weekly subscription. */
    public static BigDecimal weeklyPrice;
    public static BigDecimal monthlyPrice;
    public static BigDecimal yearlyPrice;
    public static List<BigDecimal> items = new ArrayList<>();

    public static String formatWeeklyLabel(Context context) {
        return context.getString(R.string.price_label_weekly, currency, weeklyPrice);
    }

    public static String formatMonthlyLabel(Context context) {
        return context.getString(R.string.price_label_monthly, currency, monthlyPrice);
    }

    public static String formatLifetimeLabel(Context context) {
        return context.getString(R.string.price_label_lifetime, currency, lifetimePrice);
    }

    public static String formatYearlyLabel(Context context) {
        return context.getString(R.string.price_label_yearly, currency, yearlyPrice);
    }

    /** E.g. "USD 24.99 / year". */
    public static String formatYearlyPrice() {
        return currency + " " + yearlyPrice + " / year";
    }

    /** The yearly plan's saving against twelve monthly payments, e.g. "-58%". */
    public static String formatDiscountPercent() {
        double yearly = yearlyPrice.doubleValue();
        double monthly = monthlyPrice.doubleValue();
        return "-" + Math.round(100 - yearly * 100 / (monthly * 12)) + "%";
    }
}
