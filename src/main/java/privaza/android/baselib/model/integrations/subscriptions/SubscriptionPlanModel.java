package privaza.android.baselib.model.integrations.subscriptions;

/** A selling plan a product can be bought with: its id, its name, and the option it sets. */
public class SubscriptionPlanModel {
    private String planId, planName, optionName, planValue;

    /**
     * Fixed at construction with no setters, so a changed plan needs a new object.
     */
    public SubscriptionPlanModel(String planId, String planName, String optionName, String planValue) {
        this.planId = planId;
        this.planName = planName;
        this.optionName = optionName;
        this.planValue = planValue;
    }

    public String getPlanId() {
        return planId;
    }

    public String getPlanName() {
        return planName;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getPlanValue() {
        return planValue;
    }
}
