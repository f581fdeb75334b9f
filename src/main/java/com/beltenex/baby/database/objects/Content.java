/*
 * Holds one library article's fields, filled from a library cursor row or through setters, and
 * derives metrics names from its category, subcategory, URL and metrics id. Category and
 * subcategory are matched by prefix against fixed titles to get short index-page and subsection
 * codes, which getMetricsPageName, getMetricsSuperCenterName and getMetricsHealthCenterName
 * combine into page and center names. A category equal to "features" in any letter case takes its
 * own naming branch.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;

public class Content implements Cloneable {

    public static final String F_CATEGORY = "category";
    public static final String F_SUBCATEGORY = "subcategory";
    public static final String F_URL = "url";
    public static final String F_TITLE = "title";
    public static final String F_DCTMID = "dctmid";
    public static final String F_SECTION = "section";
    public static final String F_SUBSECTION = "subsection";
    public static final String F_METRICSID = "metricsid";
    public static final String F_METRICSCONTENTCLASS = "metricsContentClass";
    public static final String F_XPG = "xpg";
    public static final String F_KEYWORDS = "keywords";

    public static final String TABLE_NAME = "library";

    /**
     * Projection for library queries; it has no metricsContentClass entry, and the cursor
     * constructor reads exactly these columns.
     */
    public static final String[] ALL_COLUMN_NAMES = {
            F_CATEGORY,
            F_SUBCATEGORY,
            F_URL,
            F_TITLE,
            F_DCTMID,
            F_SECTION,
            F_SUBSECTION,
            F_METRICSID,
            F_XPG,
            F_KEYWORDS
    };

    /**
     * Selection templates for String.format: a column name fills %s and the value goes into
     * selectionArgs; the second begins with AND for adding further conditions.
     */
    public static final String FIND_BY_FORMATTER = "%s = ?";
    public static final String FIND_BY_AND_FORMATTER = "AND %s = ?";

    private String category;
    private String subcategory;
    private String url;
    private String title;
    private String dctmid;
    private String section;
    private String subsection;
    private String metricsId;
    private String metricsContentClass;
    private String xpg;
    private String keywords;

    public Content() {

    }

    /**
     * The cursor must already sit on a row that includes each column read here;
     * metricsContentClass is not read, so it stays null until its setter is called.
     */
    public Content(final Cursor cursor) {
        this.setCategory(cursor.getString(cursor.getColumnIndex(Content.F_CATEGORY)));
        this.setSubcategory(cursor.getString(cursor.getColumnIndex(Content.F_SUBCATEGORY)));
        this.setTitle(cursor.getString(cursor.getColumnIndex(Content.F_TITLE)));
        this.setDctmid(cursor.getString(cursor.getColumnIndex(Content.F_DCTMID)));
        this.setUrl(cursor.getString(cursor.getColumnIndex(Content.F_URL)));
        this.setSection(cursor.getString(cursor.getColumnIndex(Content.F_SECTION)));
        this.setSubsection(cursor.getString(cursor.getColumnIndex(Content.F_SUBSECTION)));
        this.setMetricsId(cursor.getString(cursor.getColumnIndex(Content.F_METRICSID)));
        this.setXpg(cursor.getString(cursor.getColumnIndex(Content.F_XPG)));
        this.setKeywords(cursor.getString(cursor.getColumnIndex(Content.F_KEYWORDS)));
    }

    public String getMetricsContentClass() {
        return (metricsContentClass == null) ? "" : metricsContentClass;
    }

    public void setMetricsContentClass(final String metricsContentClass) {
        this.metricsContentClass = metricsContentClass;
    }

    public String getMetricsId() {
        return metricsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(final String subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * getContentUrl, getRemoteUrl and getUrl all return the same url field.
     */
    public String getContentUrl() {
        return url;
    }

    public String getRemoteUrl() {
        return url;
    }

    public String getType() {
        return getCategory();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getSection() {
        return section;
    }

    public void setSection(final String section) {
        this.section = section;
    }

    public String getDctmid() {
        // Unlike the other getters, this one writes the empty string back, so after the first call
        // the field is no longer null.
        if (dctmid == null) {
            dctmid = "";
        }
        return dctmid;
    }

    public void setDctmid(final String dctmid) {
        this.dctmid = dctmid;
    }

    public String getSubsection() {
        return subsection;
    }

    public void setSubsection(final String subsection) {
        this.subsection = subsection;
    }

    public String getXpg() {
        return xpg;
    }

    public void setXpg(final String xpg) {
        this.xpg = xpg;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(final String keywords) {
        this.keywords = keywords;
    }

    public void setMetricsId(String metricsId) {
        this.metricsId = metricsId;
    }

    @Override
    public Content clone() throws CloneNotSupportedException {
        return (Content) super.clone();
    }

    /*****************
     * Metrics
     *****************/

    // Metrics name of the top level category
    private String getMetricsIndexPage() {
        // Prefixes are tested in order and the first match wins; a null or unmatched category,
        // "features" included, gives "other". For example "Milestones by Age" gives "mile".
        String indexPage = "other";
        final String category = getCategory();
        if (category != null) {
            if (category.startsWith("Baby & Toddler Care")) {
                indexPage = "care";
            } else if (category.startsWith("Illnesses & Emergencies")) {
                indexPage = "aid";
            } else if (category.startsWith("Just for Moms")) {
                indexPage = "mom";
            } else if (category.startsWith("Just for Dads")) {
                indexPage = "dad";
            } else if (category.startsWith("Parenting Tips")) {
                indexPage = "tips";
            } else if (category.startsWith("Baby Week By Week")) {
                indexPage = "week";
            } else if (category.startsWith("Ask the Pediatrician")) {
                indexPage = "ask";
            } else if (category.startsWith("Milestones")) {
                indexPage = "mile";
            } else if (category.startsWith("Vaccines")) {
                indexPage = "vax";
            } else if (category.startsWith("Baby Doctor Visits")) {
                indexPage = "drvisit";
            }
        }
        return indexPage;
    }

    // Metrics name of the subcategory; empty for categories other than baby & toddler care
    private String getMetricsSubsection() {
        // A null category or subcategory leaves "other", and so does an unmatched subcategory
        // under baby & toddler care.
        String subsection = "other";
        final String category = getCategory();
        final String subcategory = getSubcategory();
        if (category != null && subcategory != null) {
            if (category.startsWith("Baby & Toddler Care")) {
                if (subcategory.startsWith("Baby Gear")) {
                    subsection = "gear";
                } else if (subcategory.startsWith("Feeding & Nutrition")) {
                    subsection = "nutri";
                } else if (subcategory.startsWith("Bottle Feeding")) {
                    subsection = "bottle";
                } else if (subcategory.startsWith("Growth & Development")) {
                    subsection = "dvlp";
                } else if (subcategory.startsWith("Breastfeeding")) {
                    subsection = "brfed";
                } else if (subcategory.startsWith("Skin Care")) {
                    subsection = "scare";
                } else if (subcategory.startsWith("Crying & Colic")) {
                    subsection = "colic";
                } else if (subcategory.startsWith("Diapers & Diapering")) {
                    subsection = "ddiap";
                } else if (subcategory.startsWith("Digestion & Bowel Movements")) {
                    subsection = "dgest";
                } else if (subcategory.startsWith("Discipline & Behavior")) {
                    subsection = "bhvr";
                } else if (subcategory.startsWith("Oral Health")) {
                    subsection = "ohlth";
                } else if (subcategory.startsWith("Sleeping & Napping")) {
                    subsection = "nap";
                } else if (subcategory.startsWith("Preemie Care")) {
                    subsection = "pcare";
                } else if (subcategory.startsWith("Potty Training")) {
                    subsection = "ptrn";
                } else if (subcategory.startsWith("Safety-Proofing")) {
                    subsection = "sfty";
                } else if (subcategory.startsWith("Twins & Multiples")) {
                    subsection = "twns";
                }
            } else {
                subsection = "";
            }
        }
        return subsection;
    }

    // In one of the following formats:
    // beltenex.com/crsl-[MetricPageID]/[MetricPageID]-[URLSlug] (category 'features')
    // beltenex.com/app-bby-101[IndexPage]-[Subsection]/[MetricPageID]-[URLSlug]
    // beltenex.com/app-bby-101[IndexPage]/[MetricPageID]-[URLSlug] (no subsection)
    public String getMetricsPageName() {
        final String indexPage = getMetricsIndexPage();
        final String subsection = getMetricsSubsection();

        String urlSlug = "";
        if (getUrl() != null) {
            final String url = getUrl();
            // split drops trailing empty strings, so a URL ending in "/" gives its last non-empty
            // segment, while "/" alone gives an empty array whose index -1 throws; the catch then
            // leaves urlSlug empty.
            final String[] urlParts = url.split("/");
            try {
                urlSlug = urlParts[urlParts.length - 1];
                // Every occurrence of "html" is removed, not only the extension, so the dot before
                // it stays.
                urlSlug = urlSlug.replace("html", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String metricPageName;
        // Example: category "Features", metrics id 7 and ".../story.html" give
        // "beltenex.com/crsl-7/7-story.".
        if (getCategory() != null &&
                getCategory().equalsIgnoreCase("features")) {
            metricPageName = "beltenex.com/crsl-" + getMetricsId() + "/" + getMetricsId() + "-" + urlSlug;
        } else {
            if (!subsection.equalsIgnoreCase("")) {
                // For example, "Baby & Toddler Care", "Potty Training", metrics id 42 and
                // ".../tips.html" give "beltenex.com/app-bby-101care-ptrn/42-tips.".
                metricPageName = "beltenex.com/app-bby-101" + indexPage + "-" +
                        subsection + "/" + getMetricsId() + "-" + urlSlug;
            } else {
                // Reached only when category and subcategory are both non-null and the category is
                // not baby & toddler care; "Vaccines" with id 9 and ".../shots.html" gives
                // "beltenex.com/app-bby-101vax/9-shots.".
                metricPageName = "beltenex.com/app-bby-101" + indexPage + "/" + getMetricsId() + "-" + urlSlug;
            }
        }

        return metricPageName;
    }

    public String getMetricsSuperCenterName() {

        // Any other category, null included, gives "app-bby-101" plus the index-page code, e.g.
        // "app-bby-101drvisit".
        if (getCategory() != null && getCategory().equalsIgnoreCase("features")) {
            return "app-bby-home";
        }

        return "app-bby-101" + getMetricsIndexPage();
    }

    public String getMetricsHealthCenterName() {
        final String subsection = getMetricsSubsection();
        // Only an empty subsection gives ""; "other" is non-empty, so a null category or
        // subcategory yields "app-bby-101other".
        if (!subsection.equalsIgnoreCase("")) {
            return "app-bby-101" + getMetricsSubsection();
        }
        return "";
    }
}
