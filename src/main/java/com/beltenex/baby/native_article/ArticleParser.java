package com.beltenex.baby.native_article;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.beltenex.baby.utils.ColorUtil;
import com.beltenex.baby.utils.CrossLinkClickableSpan;
import com.beltenex.baby.utils.TextUtil;
import com.beltenex.baby.views.NativeArticleBulletSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds the state of one parse at a time. Every tag constant below is compared with
 * the SAX localName, never the qName, so the parser feeding this handler must report local names.
 */
public class ArticleParser extends DefaultHandler {
    private static final String DESCRIPTION_LIST = "dl";
    private static final String ORDERED_LIST = "ol";
    private static final String PARAGRAPH = "p";
    private static final String UNORDERED_LIST = "ul";
    private static final String LIST_ITEM = "li";
    private static final String A_TAG = "a";
    private static final String A_ATTR_CHRONIC_ID = "chronic_id";
    private static final String A_ATTR_HREF = "href";
    private static final String SECTION_TYPE = "section_type";
    private static final String SECTION_HEADER = "section_header";
    private static final String CITATIONS = "citations";
    private static final String WBMD_FIRST_NAME = "wbmd_first_nm";
    private static final String WBMD_MIDDLE_NAME = "wbmd_middle_name";
    private static final String WBMD_LAST_NAME = "wbmd_lst_nm";
    private static final String WBMD_PERSON_SUFFIX = "wbmd_person_suffix";
    private static final String WBMD_PERSON_SUFFIX_ATTR = "wbmd_disp_nm";
    private static final String WBMD_BIO_OBJ = "wbmd_bio_obj_id";
    private static final String BREAK = "br";
    private static final String ITALIC = "i";
    private static final String BOLD = "b";
    private static final String DESCRIPTION = "dd";
    private static final String TERM = "dt";
    private static final String DATA_REF_OBJ = "object";
    private static final String DATA_TARGET = "target";
    private static final String DATA_TARGET_ATTR_URL = "friendlyurl";
    private static final String DATA_TARGET_ATTR_SITEID = "siteid";
    private static final String DATA_TARGET_ATTR_NAME = "name";
    private static final String DATA_PREFIX = "prefix";
    private static final String WBMD_COPYRIGHT_STMT = "wbmd_copyright_statement";
    private static final String TITLE = "title";
    private static final String WBMD_ALT_TITLE = "wbmd_lk_ttl";
    private static final String WBMD_EXTERNAL_ID = "wbmd_ext_id";
    private static final String WBMD_REVIEW_DATE = "wbmd_prim_revw_dt";
    private static final String WBMD_METRICS_PAGE = "wbmd_c_frnd_nm";
    private static final String WBMD_PRIMARY_REVIEW = "wbmd_prim_med_revr";
    private static final String WBMD_AUTHR_PRIM = "wbmd_authr_prim_group";
    private static final String TABLE = "table";
    private static final String TABLEROW = "tr";
    private static final String TABLECOLUMN = "td";
    private static final String CONTENT_SECTION = "content_section";
    private static final String META_SECTION = "metadata_section";
    /**
     * Values of the siteid attribute on target elements; they decide whether a friendly URL is
     * stored as a link's mobile or its core address.
     */
    private static final String MOBILE_SITE_ID = "8";
    private static final String CORE_SITE_ID = "3";
    private static final String WBMD_BLOCK_CODE = "wbmd_relv3_subj_cd";
    private static final String PRIMARY_TOPIC_ID = "wbmd_c_prim_top_id";
    private static final String WBMD_SECONDARY_TOPIC = "wbmd_c_sec_top_id";
    private static final String WBMD_STORAGE_VAL = "wbmd_storage_val";
    private static final String SUBHEADLINE = "subheadline";
    /**
     * Text placed before the author and reviewer names in the byline lines built by
     * applyReviewerStyle.
     */
    private static final String AUTHOR_PREFIX = "BelteNex Feature by";
    private static final String MEDICAL_REVIEWER_PREFIX = "Reviewed by";
    private static final String SECTION_GROUP = "section_group";

    /**
     * Chronic ids taken from the bio object inside the author or reviewer group;
     * applyReviewerStyle uses them to make the name clickable, and a null id leaves the name
     * plain.
     */
    private String featureBy_chronic_id;
    private String reviewedBy_chronic_id;


    private SpannableStringBuilder reviewDate;
    private Spannable copyrightString;
    private CharSequence objectTitle;
    private CharSequence alternateTitle;
    private CharSequence metricsPageName;
    private SpannableStringBuilder reviewedBy;
    private SpannableStringBuilder featureBy;

    private ArrayList<Object> output;
    private ArrayList<SpannableStringBuilder> listStack;
    /**
     * One builder is pushed per open ul, ol or dl inside a content section and popped when it
     * closes, so its size is the current list nesting depth; it is set to null when the outermost
     * list closes.
     */
    private Stack<SpannableStringBuilder> listStack2;
    /**
     * Shared text buffer that characters appends to; many start tags replace it with a new builder
     * so that their end tag sees only their own text.
     */
    private SpannableStringBuilder currentString;
    /**
     * Collects the styled paragraphs and list items of the current td while isTableColumn is true.
     */
    private SpannableStringBuilder columnString;
    /**
     * Styled text of the open section_group, grown by appendSectionGroup and added to output as
     * one piece when the group closes or a table starts.
     */
    private Spannable sectionGroup;
    /**
     * Rows of the current table, each row a list of column texts; the whole structure is added to
     * output as a single entry.
     */
    private ArrayList<ArrayList<Spannable>> table;
    private ArrayList<Spannable> row;
    private boolean isTableColumn;
    /**
     * Maps each element name that closes inside the metadata section to the text in currentString
     * at that moment; it stays null if no metadata section appears.
     */
    private Map<String, String> metaDataSectionMap;

    /**
     * Makes sure the title and byline block is emitted only for the first title element that
     * closes inside a content section.
     */
    private boolean titleParsed;
    /**
     * True from a content_section start until that section or a citations element closes; while
     * false, handleContent is not called.
     */
    private boolean contentSectionFound;
    private boolean inCitationsSection;
    /**
     * While true, characters drops all text, so section_type contents never reach currentString.
     */
    private boolean inSectionType;
    private boolean isPrimaryReview;
    private boolean isExternalArticle;
    /**
     * Set by li, dd and dt; a paragraph closing inside one of these is styled as a bulleted item
     * instead of a plain paragraph.
     */
    private boolean isListItem = false;
    /**
     * Index in output of the first citation paragraph, so a caller can locate the start of the
     * references; it stays -1 until a citation is added.
     */
    private int firstCitationIndex = -1;

    private String topicId = null;
    private List<String> blockCodes = new ArrayList<>();
    /**
     * Primary and secondary topic ids that parse to numbers in the 7000 to 7999 range.
     */
    private Set<String> sensitiveTopicIds = new HashSet<>();
    private boolean isBeltenexFeature;

    private Set<String> secondaryTopicId;

    /**
     * Start and end offsets of one italic or bold run, measured after its markers are removed;
     * applyStyle turns each into a StyleSpan.
     */
    private class Range {
        public int start;
        public int end;
    }

    /**
     * Chronic id of the last object or bio element; target elements use it to find the CrossLink
     * to fill in, so a target refers to the nearest preceding object.
     */
    private String chronic_id;
    private boolean inReferencedObjects;
    private boolean inMetaSection;
    private boolean inSectionGroup;
    /**
     * CrossLinks keyed by chronic id, or by href for anchors that have no chronic id; referenced
     * objects later fill in their URLs.
     */
    private Map<String, CrossLink> crossLinkMap;
    /**
     * Link opened by the most recent anchor or bio element; the matching anchor end tag reads it
     * to close the span.
     */
    private CrossLink link;

    /**
     * Passed to every CrossLinkClickableSpan this parser creates.
     */
    private Context context;


    /**
     * Only stores the context; the buffers and collections are created in startDocument, so the
     * parser must be run before any getter is used.
     */
    public ArticleParser(Context context)  {
        this.context = context;
    }

    /**
     * Creates a fresh buffer, output list, link map and topic collections and clears the section
     * flags, so results from an earlier parse are not mixed into this one.
     */
    @Override
    public void startDocument() throws SAXException {
        currentString = new SpannableStringBuilder();
        output = new ArrayList<Object>();
        crossLinkMap = new HashMap<String, CrossLink>();
        titleParsed = false;
        contentSectionFound= false;
        inMetaSection = false;
        inCitationsSection = false;
        inSectionGroup = false;
        isPrimaryReview = false;
        isBeltenexFeature = false;
        isExternalArticle = false;
        alternateTitle = "";
        objectTitle = "";
        isTableColumn = false;
        isListItem = false;
        topicId = null;
        blockCodes = new ArrayList<>();
        sensitiveTopicIds = new HashSet<>();
        secondaryTopicId = new HashSet<>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
            throws SAXException {
        // A missing local name cannot match any tag, so the element is ignored.
        if (localName == null) {
            return;
        }

        // A new map is created for each metadata section, so a second metadata section replaces
        // the entries of the first.
        if (localName.equals(META_SECTION)) {
            inMetaSection = true;
            metaDataSectionMap = new HashMap<String, String>();
        }

        if (localName.equals(CONTENT_SECTION)) {
            contentSectionFound = true;
        }

        if (localName.equals(SECTION_TYPE)) {
            inSectionType = true;
        }

        // Starting a group discards any text left in the buffer and starts an empty group that
        // later paragraphs, headers and list items are appended to.
        if (localName.equals(SECTION_GROUP)) {
            currentString = new SpannableStringBuilder();
            sectionGroup = new SpannableString("");
            inSectionGroup = true;
        }

        // The topic id is read from the wbmd_storage_val attribute, not from the element's text,
        // and a later primary topic element overwrites topicId.
        if (inMetaSection) {
            if (localName.equals(PRIMARY_TOPIC_ID) && attributes != null) {
                String val = attributes.getValue(WBMD_STORAGE_VAL);
                if (val != null) {
                    topicId = val;
                    addToSensitiveTopic(val);
                }
            }
        }

        if (inMetaSection) {
            if (localName.equals(WBMD_SECONDARY_TOPIC) && attributes != null) {
                String val = attributes.getValue(WBMD_STORAGE_VAL);
                if (val != null) {
                    secondaryTopicId.add(val);
                    addToSensitiveTopic(val);
                }
            }
        }

        // Each block code element gets an empty buffer so that its closing tag in handleMetaData
        // reads only that code.
        if (inMetaSection && (localName.equals(WBMD_BLOCK_CODE))) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(TITLE)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_ALT_TITLE)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_REVIEW_DATE)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(SUBHEADLINE)) {
            currentString = new SpannableStringBuilder();
        }

        // Paragraphs begin with a newline, so each styled paragraph is separated from the text
        // before it; inside table columns and citations the buffer is not reset here.
        if (localName.equals(PARAGRAPH) && !isTableColumn && !inCitationsSection) {
            currentString = new SpannableStringBuilder("\n");

        }

        // Text gathered before the list is flushed first: into the column or the section group
        // with a bullet and no leading newline, or straight into output outside a group. Then a
        // level is pushed onto listStack2 and an empty buffer is started for the items.
        if ((localName.equals(UNORDERED_LIST) || localName.equals(ORDERED_LIST) || localName.equals(DESCRIPTION_LIST)) && contentSectionFound) {
            if (inSectionGroup) {
                if (isTableColumn) {
                    columnString.append(applyFirstListItemStyle(currentString, false));

                } else {
                    sectionGroup = appendSectionGroup(applyFirstListItemStyle(currentString, isIndentedSublistitem()));
                }
            } else {
                output.add(currentString);
            }

            if(listStack2== null){
                listStack2= new Stack<SpannableStringBuilder>() ;
            }
            listStack2.add(new SpannableStringBuilder() );
            currentString = new SpannableStringBuilder();

        }
        // Each list item, term or description starts with an empty buffer and marks isListItem so
        // that nested paragraphs are bulleted.
        if (localName.equals(LIST_ITEM) || localName.equals(DESCRIPTION) || localName.equals(TERM)) {
            currentString = new SpannableStringBuilder();
            if(listStack2 != null && listStack2.size()>=1){
                currentString.append("");
            }else{
                currentString.append("");
            }
            isListItem = true;
        }

        // Records where the link text begins in the current buffer. When the anchor has no
        // chronic_id, its href is used as both the key and the URL, so plain external links also
        // reach crossLinkMap.
        if (localName.equals(A_TAG) && attributes != null) {
            String chronic_id = attributes.getValue(A_ATTR_CHRONIC_ID);
            String url = attributes.getValue(A_ATTR_HREF);
            link = new CrossLink();
            if (chronic_id != null && !chronic_id.isEmpty()) {
                link.chronic_id = chronic_id;
            }
            if (link.chronic_id.isEmpty() && url != null && !url.isEmpty()) {
                link.chronic_id = url;
                link.href = url;
            }
            link.start = currentString.length();
            crossLinkMap.put(link.chronic_id, link);
        }

        if (localName.equals(SECTION_HEADER)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(CITATIONS)) {
            inCitationsSection = true;
        }

        // Opens the reviewer group; the name parts that follow are appended to reviewedBy until
        // the group closes.
        if (localName.equals(WBMD_PRIMARY_REVIEW)) {
            reviewedBy = new SpannableStringBuilder();
            isPrimaryReview = true;
        }

        if (localName.equals(WBMD_AUTHR_PRIM)) {
            featureBy = new SpannableStringBuilder();
            isBeltenexFeature = true;
        }

        if (localName.equals(WBMD_FIRST_NAME)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_MIDDLE_NAME)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_LAST_NAME)) {
            currentString = new SpannableStringBuilder();
        }

        // The suffix comes from the wbmd_disp_nm attribute and is appended at the start tag with a
        // comma, so the suffix element is expected after the name parts. For example, first "Ann",
        // last "Lee" and suffix "MD" give "Ann Lee, MD".
        if (localName.equals(WBMD_PERSON_SUFFIX)) {
            String personSuffix = attributes.getValue(WBMD_PERSON_SUFFIX_ATTR);
            if (personSuffix != null && personSuffix.length() > 0) {
                if (isBeltenexFeature) {
                    featureBy .append(", ").append(personSuffix);
                }
                if (isPrimaryReview) {
                    reviewedBy .append(", ").append(personSuffix);
                }
            }
        }

        // A bio object inside an author or reviewer group registers a CrossLink for the person, so
        // referenced objects later in the document can supply its URL.
        if (localName.equals(WBMD_BIO_OBJ) && (isPrimaryReview || isBeltenexFeature)) {
            chronic_id = attributes.getValue(A_ATTR_CHRONIC_ID);
            link = new CrossLink();
            link.chronic_id = chronic_id;
            crossLinkMap.put(chronic_id, link);
            if (isBeltenexFeature)
                featureBy_chronic_id = chronic_id;
            if (isPrimaryReview)
                reviewedBy_chronic_id = chronic_id;

        }

        // Italic and bold are kept as inline text markers; applyItalicAndBoldStyle later replaces
        // them with StyleSpans when the text is styled.
        if (localName.equals(ITALIC)) {
            currentString .append("<I>");

        }

        if (localName.equals(BOLD)) {
            currentString .append("<B>");
        }

        // Following target elements apply to this object's chronic id until the object closes.
        if (localName.equals(DATA_REF_OBJ)) {
            chronic_id = attributes.getValue(A_ATTR_CHRONIC_ID);
            inReferencedObjects = true;
        }

        // Only ids already in crossLinkMap, from anchors or bio objects, receive URLs. The site id
        // then decides whether the same href is also kept as the mobile or the core URL.
        if (localName.equals(DATA_TARGET) && inReferencedObjects) {
            if (crossLinkMap.containsKey(chronic_id)) {
                CrossLink ref;
                ref = crossLinkMap.get(chronic_id);
                ref.href = parseFriendlyUrl(attributes);

                String siteid = attributes.getValue(DATA_TARGET_ATTR_SITEID);
                if (siteid != null) {
                    if (siteid.equals(MOBILE_SITE_ID)) {
                        ref.mobileUrl = ref.href;
                    } else if (siteid.equals(CORE_SITE_ID)) {
                        ref.baseUrl = ref.href;
                    }
                }
            }
        }

        if (localName.equals(WBMD_COPYRIGHT_STMT)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_METRICS_PAGE)) {
            currentString = new SpannableStringBuilder();
        }

        if (localName.equals(WBMD_EXTERNAL_ID)) {
            currentString = new SpannableStringBuilder();
        }

        // Any section-group text gathered so far is pushed to output before the table, so the
        // table appears after it in reading order.
        if(localName.equals(TABLE)){
            currentString = new SpannableStringBuilder();
            table = new ArrayList<ArrayList<Spannable>>();
            if (inSectionGroup) {
                output.add(sectionGroup);
                sectionGroup = new SpannableString("");
            }
        }

        if(localName.equals(TABLEROW)){
            row = new ArrayList<Spannable>();
        }

        // Column content goes to its own builder; paragraph and list handling check isTableColumn
        // to route text here instead of into the section group.
        if(localName.equals(TABLECOLUMN)){
            columnString = new SpannableStringBuilder();
            isTableColumn = true;
        }

        // A line break becomes a newline in the buffer, and a buffer is created if none exists
        // yet.
        if(localName.equals(BREAK)){
            if (currentString != null) {
                currentString.append("\n");
            }else {
                currentString = new SpannableStringBuilder("\n");
            }
        }

    }

    // Topic ids in the 7000-7999 range are treated as sensitive.
    private void addToSensitiveTopic(String val) {
        // For example, "7123" is added and "6999" is not; a value that is not a number throws
        // NumberFormatException, which is caught and printed, so parsing continues.
        try {
            int code = Integer.parseInt(val);
            if (code >= 7000 && code <= 7999) {
                sensitiveTopicIds.add(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the friendlyurl for a mobile-site target, and for a core-site target only when the
     * link's href is still empty; every other case returns an empty string, which the caller
     * stores as the href. The caller must already have checked that chronic_id is in crossLinkMap.
     */
    private String parseFriendlyUrl(Attributes attributes) {
        String siteid = attributes.getValue(DATA_TARGET_ATTR_SITEID);
        String friendlyUrl = attributes.getValue(DATA_TARGET_ATTR_URL);
        String coreLink = crossLinkMap.get(chronic_id).href;
        if (friendlyUrl != null && (MOBILE_SITE_ID.equals(siteid) || (coreLink.isEmpty() && CORE_SITE_ID.equals(siteid)))) {
            return friendlyUrl;
        } else {
            return "";
        }
    }

    /**
     * End tags do most of the work, because the text of an element is complete only when it
     * closes.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        if (localName == null) {
            return;
        }

        // Metadata is handled before content so that the titles and external-article flag are
        // already set when the title in the content section closes.
        if (inMetaSection) {
            handleMetaData(localName);
        }

        if (contentSectionFound) {
            handleContent(localName);
        }


        if (localName.equals(SECTION_TYPE)) {
            inSectionType = false;
        }

        // A date that fails to parse gives null and leaves any earlier review date in place.
        if (localName.equals(WBMD_REVIEW_DATE)  && inMetaSection) {
            SpannableStringBuilder parsedDate =  convertParseDateToDateString();
            if (parsedDate != null) {
                reviewDate = parsedDate;
            }
        }

        // Name parts are joined with single spaces, the first part without a leading space. The
        // same name element feeds the author or the reviewer line depending on which group is
        // open.
        if (localName.equals(WBMD_FIRST_NAME) && isBeltenexFeature) {
            String name = getTrimmedString();
            if (!name.isEmpty() && featureBy != null) {

                featureBy .append(name);
            }
        }

        if (localName.equals(WBMD_MIDDLE_NAME) && isBeltenexFeature) {
            String name = getTrimmedString();
            if (!name.isEmpty() && featureBy !=null) {
                featureBy .append(" ");
                featureBy .append(name);
            }
        }

        if (localName.equals(WBMD_LAST_NAME) && isBeltenexFeature) {
            String name = getTrimmedString();
            if (!name.isEmpty() && featureBy != null) {
                featureBy .append(" ");
                featureBy .append(name);
            }
        }

        if (localName.equals(WBMD_FIRST_NAME) && isPrimaryReview) {
            String name = getTrimmedString();
            if (!name.isEmpty() && reviewedBy != null) {
                reviewedBy .append(name);
            }
        }

        if (localName.equals(WBMD_MIDDLE_NAME) && isPrimaryReview) {
            String name = getTrimmedString();
            if (!name.isEmpty() && reviewedBy != null) {
                reviewedBy .append(" ");
                reviewedBy .append(name);
            }
        }

        if (localName.equals(WBMD_LAST_NAME) && isPrimaryReview) {
            String name = getTrimmedString();
            if (!name.isEmpty()  && reviewedBy != null) {
                reviewedBy .append(" ");
                reviewedBy .append(name);
            }
        }

        // Closing a group stops later name elements from being added to that person's line.
        if (localName.equals(WBMD_PRIMARY_REVIEW)) {
            isPrimaryReview = false;
        }

        if (localName.equals(WBMD_AUTHR_PRIM)) {
            isBeltenexFeature = false;
        }



        // Closing citations also ends content handling, so elements after the citations are not
        // added to output until another content section starts.
        if (localName.equals(CONTENT_SECTION) || localName.equals(CITATIONS)) {
            contentSectionFound = false;
        }

        if (localName.equals(META_SECTION)) {
            inMetaSection = false;
        }

        if (localName.equals(DATA_REF_OBJ)) {
            inReferencedObjects = false;
        }
    }

    /**
     * Reads currentString in the form MM/dd/yyyy hh:mm:ss and rewrites it as the full month name,
     * day and year after "Reviewed on". It returns null when the text does not match, and the
     * stack trace is printed.
     */
    private SpannableStringBuilder convertParseDateToDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        Date parsedDate = null;
        String myFormatString;
        SpannableStringBuilder myString = null;

        try {
            parsedDate = simpleDateFormat.parse(currentString.toString());
            SimpleDateFormat myFormat = new SimpleDateFormat("MMMM dd, yyyy");
            myFormatString= myFormat.format(parsedDate);
            myString = new SpannableStringBuilder("Reviewed on " + myFormatString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return myString;
    }

    private void handleMetaData(String localName) {
        // Every element that closes inside the metadata section is recorded, using whatever text
        // the shared buffer holds at that point.
        if (metaDataSectionMap != null && !localName.isEmpty() && currentString != null) {
            metaDataSectionMap.put(localName, currentString.toString());
        }

        if (localName.equals(WBMD_COPYRIGHT_STMT)) {
            copyrightString = applyCopyRightStyle(currentString);
        }

        if (localName.equals(WBMD_METRICS_PAGE)) {
            metricsPageName = currentString;
        }

        // An external id with any text marks the article as external. This only affects titles
        // that close after it, because the title checks below test the flag at that moment.
        if (localName.equals(WBMD_EXTERNAL_ID) && currentString.length() > 0) {
            isExternalArticle = true;
            currentString = new SpannableStringBuilder();
        }

        // Empty codes are skipped, and the buffer is cleared so that the next code starts empty.
        if (localName.equals(WBMD_BLOCK_CODE)) {
            if (currentString != null) {
                String code = currentString.toString();
                if (!code.isEmpty()) {
                    blockCodes.add(code);
                }
            }
            currentString = new SpannableStringBuilder();
        }

        // An external article keeps its alternate title and any other article keeps its title
        // element. The buffer object itself is stored, and a new buffer is started so that later
        // text does not grow it.
        if (localName.equals(WBMD_ALT_TITLE) && isExternalArticle) {
            alternateTitle = currentString;
            currentString = new SpannableStringBuilder();
        } else if (localName.equals(TITLE) && !isExternalArticle) {
            objectTitle = currentString;
            currentString = new SpannableStringBuilder();
        }
    }

    /**
     * Turns each closing content element into styled text and routes it to output, the section
     * group or the current table column, depending on the section and table flags.
     */
    private void handleContent(String localName) {
        // Emits the title once: the alternate title for an external article when it is non-empty,
        // otherwise the metadata title. Then the author line follows, and then the reviewer line,
        // each only if it has a name.
        if (localName.equals(TITLE) && !titleParsed) {
            if (isExternalArticle && alternateTitle.length() > 0) {
                output.add(applyTitleStyle(alternateTitle.toString()));
            } else {
                output.add(applyTitleStyle(objectTitle.toString()));
            }
            if (featureBy != null && featureBy.length() > 0) {
                output.add(applyReviewerStyle(featureBy.toString(), true));
            }
            if (reviewedBy != null && reviewedBy.length() > 0) {
                output.add(applyReviewerStyle(reviewedBy.toString(), false));
            }
            titleParsed = true;
        }

        // An empty or whitespace-only header is dropped; otherwise it is appended to the section
        // group in bold at 1.15 times size.
        if (localName.equals(SECTION_HEADER)) {
            String header = getTrimmedString();
            if (!header.isEmpty()) {
                sectionGroup = appendSectionGroup(applyHeaderStyle(header));
                currentString = new SpannableStringBuilder();
            }else {
                currentString = new SpannableStringBuilder();
            }
        }

        // The trimmed copy only decides whether the paragraph is blank; the untrimmed buffer, with
        // its leading newline and markers, is what gets styled.
        if (localName.equals(PARAGRAPH)) {
            String myString = getTrimmedString();
            if (myString.isEmpty() || TextUtil.isBlank(myString)) {
                currentString = new SpannableStringBuilder();
            } else if (inSectionGroup) {
                if (isTableColumn) {
                    if (isListItem)
                        columnString.append(applyListItemStyle(currentString, isIndentedSublistitem()));
                   else
                        columnString.append(applyParagraphStyle(currentString));
                } else {
                    if (isListItem)
                        sectionGroup = appendSectionGroup(applyListItemStyle(currentString, isIndentedSublistitem()));
                    else
                        sectionGroup = appendSectionGroup(applyParagraphStyle(currentString));
                }
                currentString = new SpannableStringBuilder();
            } else if (inCitationsSection) {
                output.add(applyCitationStyle(currentString));

                // Records the output index of the first citation only.
                if (firstCitationIndex < 0) {
                    firstCitationIndex = output.size() - 1;
                }
                currentString = new SpannableStringBuilder();
            } else {
                output.add(applyParagraphStyle(currentString));
                currentString = new SpannableStringBuilder();
            }

        }

        // Closing a list adds a newline to the column or group. Outside a group, any leftover
        // buffer text is flushed to output as a paragraph.
        if (localName.equals(UNORDERED_LIST) || localName.equals(ORDERED_LIST) || localName.equals(DESCRIPTION_LIST)) {
            if (inSectionGroup) {
                if (isTableColumn) {
                    columnString.append(applyUnorderedListStyle(true));
                }else {
                    sectionGroup = appendSectionGroup(applyUnorderedListStyle(true));
                }
                currentString = new SpannableStringBuilder();
            } else {
                output.add(applyParagraphStyle(currentString));
            }

            // Popping restores the empty builder pushed when this list opened, and clearing the
            // stack at depth zero makes isIndentedSublistitem false again.
            if(listStack2 != null && !listStack2.isEmpty()){
                currentString = listStack2.pop();
                if(listStack2.isEmpty()){
                listStack2=null;
                }
            }

        }

        // The whole group becomes one output entry; text added after a table inside the same group
        // ends up in this entry.
        if (localName.equals(SECTION_GROUP)) {
            inSectionGroup = false;
            if (sectionGroup != null) {
                output.add(sectionGroup);
            }
        }

        if (localName.equals(CITATIONS)) {
            inCitationsSection = false;
        }

        // The end marker carries a leading space, which applyStyle keeps in the text but leaves
        // outside the styled range.
        if (localName.equals(ITALIC)) {
            currentString .append(" </I>");
        }

        if (localName.equals(BOLD)) {
            currentString .append(" </B>");
        }

        // When neither a URL nor a chronic id is known, the link is dropped from the map.
        // Otherwise the clickable span covers the text added to the buffer between the anchor's
        // start and end tags.
        if (localName.equals(A_TAG)) {
            boolean urlEmpty;

            urlEmpty = link.href == null || link.href.isEmpty();
            boolean chronicIdEmpty = link.chronic_id == null || link.chronic_id.isEmpty();

            if (urlEmpty && chronicIdEmpty) {
                crossLinkMap.remove(link.chronic_id);
            } else {
                link.end = currentString.length();
                applyCrossLinkStyleInline(currentString, link);
            }
        }

        // Blank items are discarded. In a table column the item is never indented; in a group,
        // nesting deeper than one list indents it; outside a group, it becomes a plain paragraph.
        if (localName.equals(LIST_ITEM) || localName.equals(DESCRIPTION) || localName.equals(TERM)) {
            String item = getTrimmedString();
            if (item.isEmpty()) {
                currentString = new SpannableStringBuilder();
            } else {
                if (inSectionGroup) {
                    if (isTableColumn)
                        columnString.append(applyListItemStyle(currentString, false));
                    else
                        sectionGroup = appendSectionGroup(applyListItemStyle(currentString, isIndentedSublistitem()));
                    currentString = new SpannableStringBuilder();
                } else {
                    output.add(applyParagraphStyle(currentString));
                    currentString = new SpannableStringBuilder();
                }
            }
            isListItem = false;

        }

        // Columns are added to the row in document order, and row and table order follow the same
        // rule.
        if(localName.equals(TABLECOLUMN)){
            row.add(columnString);
            isTableColumn = false;
        }

        if(localName.equals(TABLEROW)){
            table.add(row);
        }

        // The table enters output as nested lists rather than text, so consumers must check the
        // type of each entry.
        if(localName.equals(TABLE)){
            output.add(table);
            isTableColumn = false;
        }

    }

    /**
     * SAX may deliver one text node in several calls, so each chunk is appended to the buffer and
     * the buffer is created if it is missing.
     */
    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        StringBuilder lastString = new StringBuilder();
        lastString.append(ch, start, length);
        if (currentString == null){
            currentString = new SpannableStringBuilder();
        }
        if (!inSectionType) {
            currentString.append(lastString);
        }

    }

    @Override
    public void endDocument() throws SAXException {
        output.add("");
        if (reviewDate != null && reviewDate.length() > 0) {
            output.add(applyCopyRightStyle(reviewDate));
        }
        output.add(copyrightString);
    }


    /**
     * Italic and bold markers are resolved first, then the whole citation is shown at 0.85 times
     * size. The builder passed in is changed and returned.
     */
    private Spannable applyCitationStyle(SpannableStringBuilder inputString) {
        Spannable string = applyItalicAndBoldStyle(inputString);
        string.setSpan(new RelativeSizeSpan(.85f), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return string;
    }

    private Spannable applyCopyRightStyle(SpannableStringBuilder inputString) {
        Spannable span = applyItalicAndBoldStyle(inputString);
        span.setSpan(new RelativeSizeSpan(0.85f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Works on a copy with a trailing newline, so the caller's buffer keeps its markers and
     * length.
     */
    private Spannable applyParagraphStyle(SpannableStringBuilder inputString) {
        return applyItalicAndBoldStyle(new SpannableStringBuilder(inputString).append("\n"));
    }

    private Spannable applyHeaderStyle(CharSequence inputString) {
        String string = inputString + "\n";
        Spannable span = new SpannableString(string);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.15f), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Returns the current group followed by the given text; it does not assign sectionGroup
     * itself, so callers must store the result.
     */
    private Spannable appendSectionGroup(CharSequence inputString) {
        CharSequence group = sectionGroup == null ? "" : sectionGroup;
        CharSequence otherGroup = inputString == null ? "" : inputString ;

        CharSequence concat = TextUtils.concat(group, otherGroup);
        return new SpannableString(concat);
    }

    /**
     * Produces a newline and then the item wrapped in a NativeArticleBulletSpan, indented when
     * isSubList is set; empty input yields only the newline.
     */
    private Spannable applyListItemStyle(SpannableStringBuilder inputString, boolean isSubList) {
        SpannableStringBuilder sb = new SpannableStringBuilder("\n");

        if (inputString != null && inputString.length() > 0) {
            SpannableStringBuilder bulletItem;
            bulletItem =  new SpannableStringBuilder(inputString);
            NativeArticleBulletSpan span;
            span = new NativeArticleBulletSpan(isSubList);
            bulletItem.setSpan(span, 0, bulletItem.length(), 0);
            sb.append(applyItalicAndBoldStyle(bulletItem));
        }
        return sb;
    }
    /**
     * Same as applyListItemStyle but without the leading newline, used for text flushed just
     * before a list starts.
     */
    private Spannable applyFirstListItemStyle(SpannableStringBuilder inputString, boolean isSubList) {
        SpannableStringBuilder sb = new SpannableStringBuilder("");

        if (inputString != null && inputString.length() > 0) {
            SpannableStringBuilder bulletItem;
            bulletItem =  new SpannableStringBuilder(inputString);
            NativeArticleBulletSpan span;
            span =  new NativeArticleBulletSpan(isSubList);
            bulletItem.setSpan(span, 0, bulletItem.length(), 0);
            sb.append(applyItalicAndBoldStyle(bulletItem));
        }
        return sb;
    }

    /**
     * Every caller passes true, so a single newline is what gets appended after each list.
     */
    private Spannable applyUnorderedListStyle(final boolean returnValue) {
        if (returnValue) {
            return new SpannableString("\n");
        } else
            return new SpannableString("");
    }

    /**
     * Colours the whole name with reviewerColor; null input yields an empty Spannable.
     */
    private Spannable applyFeatureAuthorStyle(String inputString) {
        Spannable span;
        if (inputString != null) {
            span = new SpannableString(inputString);
            span.setSpan(new ForegroundColorSpan(reviewerColor()), 0, inputString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            span = new SpannableString("");
        }
        return span;
    }

    /**
     * Italic runs are resolved before bold runs; spans already set move with the text when later
     * markers are deleted.
     */
    public SpannableStringBuilder applyItalicAndBoldStyle(SpannableStringBuilder stringBuilder){
        SpannableStringBuilder spannableString = applyStyle(stringBuilder,"<I>","</I>",Typeface.ITALIC);
        return applyStyle(spannableString,"<B>","</B>",Typeface.BOLD);
    }
    /**
     * First scans a String copy to find each marker pair and records its range as it will be once
     * the markers are gone, then deletes the markers from the builder and sets the spans in the
     * same order. For example, "a<I>bc </I>d" gives a range of 1 to 3, the text "abc d" and italic
     * on "bc".
     */
    public SpannableStringBuilder applyStyle(SpannableStringBuilder spannableStringBuilder, String startTag, String endTag, int style) {
        boolean hasItalicString = true;
        String itemRef = spannableStringBuilder.toString();
        List<Range> ranges = new ArrayList<>();
        while (hasItalicString) {
            int start = itemRef.indexOf(startTag);
            int end = itemRef.indexOf(endTag);
            // When no pair is left the loop stops; a pair whose start and end markers touch
            // creates no range but is still removed from the copy.
            if ((start >= 0) && (end > 0)) {
                int startMinusTag = start + startTag.length();
                int endToLastCharacter = end - 1;
                boolean emptyString = startMinusTag == end;
                if (!emptyString) {
                    Range range = new Range();
                    range.start = startMinusTag - startTag.length();
                    range.end = endToLastCharacter - startTag.length();
                    ranges.add(range);
                }

                // Removing each handled pair from the copy is what keeps the next pair's offsets
                // equal to the builder's state after the earlier deletions.
                itemRef = itemRef.replaceFirst(startTag, "");
                itemRef = itemRef.replaceFirst(endTag, "");
            } else {
                hasItalicString = false;
            }
        }

        // Each delete shortens the builder, and ranges are applied in the order found, which
        // matches the offsets computed in the scan.
        for (Range range : ranges) {
            spannableStringBuilder.delete(range.start, range.start + startTag.length());
            spannableStringBuilder.delete(range.end + 1, range.end + 1 + endTag.length());
            spannableStringBuilder.setSpan(new StyleSpan(style),
                    range.start,
                    range.end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * The title gets a trailing newline, bold type and 1.5 times size over its full length.
     */
    private Spannable applyTitleStyle(String inputString) {
        String string = inputString + "\n";
        Spannable span = new SpannableString(string);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.5f), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Builds the prefix, a space and the coloured name, clickable when a chronic id is known. Only
     * the reviewer line ends with a newline, so the author line and the reviewer line are kept on
     * separate lines by that newline alone.
     */
    private Spannable applyReviewerStyle(String reviewer, boolean isFeatureBy) {
        Spannable span;
        if (isFeatureBy) {
            Spannable authorPrefix = getFeatureByText();
            span = applyFeatureAuthorStyle(reviewer);
            span = applyCrossLinkStyle(span, featureBy_chronic_id) ;
            CharSequence result = TextUtils.concat(authorPrefix, " ");
            result = TextUtils.concat(result, span) ;
            span = new SpannableString(result);
        } else {
            Spannable reviewerPrefix = getReviewedByText();
            span = applyFeatureAuthorStyle(reviewer);
            span = applyCrossLinkStyle(span, reviewedBy_chronic_id) ;
            CharSequence result = TextUtils.concat(reviewerPrefix, " ");
            result = TextUtils.concat(result, span) ;
            result =  TextUtils.concat(result, "\n");
            span = new SpannableString(result);
        }

        return span;
    }

    /**
     * The span is set on the live buffer using the offsets recorded at the anchor's start and end,
     * so it must run before the buffer is replaced.
     */
    private void applyCrossLinkStyleInline(Spannable span, CrossLink link) {
        if (link.chronic_id != null) {
            span.setSpan(new CrossLinkClickableSpan(link.chronic_id, context), link.start, link.end,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

    }

    /**
     * Copies the text and makes all of it clickable; a null id returns an unclickable copy.
     */
    private Spannable applyCrossLinkStyle(CharSequence text, String chronic_id) {
        Spannable span = new SpannableString(text);
        if (chronic_id != null) {
            span.setSpan(new CrossLinkClickableSpan(chronic_id, context), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

   private Spannable  getReviewedByText(){
        return new SpannableString(MEDICAL_REVIEWER_PREFIX) ;
    }

    private Spannable getFeatureByText(){
        return new SpannableString(AUTHOR_PREFIX) ;
    }

    private int reviewerColor() {
        return ColorUtil.colorWithRGB(0.247f, 0.643f, 0.886f, 1f);
    }

    /**
     * Returns an empty string when there is no buffer, which callers treat as blank.
     */
    private String getTrimmedString() {
        String item = "";
        if (currentString != null) {
            item = removeWhiteSpaceExceptSpaces();
        }

        return item;
    }

    /**
     * A list nested inside another list gives a depth above one, which means an indented bullet.
     */
    private boolean isIndentedSublistitem(){
        boolean isSubList = false;
        if(listStack2 != null && listStack2.size()>1){
            isSubList= true;
        }
        return isSubList;
    }

    /**
     * Splits on single spaces, trims each piece and rejoins them with spaces, so newlines and tabs
     * at the piece edges go while runs of spaces stay. For example, "\nHello  world\n" becomes
     * "Hello  world".
     */
    private String  removeWhiteSpaceExceptSpaces() {
        String[] split = currentString.toString().split(" ");
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<split.length;i++){
           sb.append(split[i].trim()).append(" ");
        }
        return  sb.toString().trim();
    }


    /**
     * data getter
     */
    public ArrayList<Object> getOutput() {
        // Returns the live list, not a copy.
        return output;
    }

    /**
     * Stays -1 until a citation paragraph has been added to output.
     */
    public int getFirstCitationIndex() {
        return firstCitationIndex;
    }

    /**
     * Holds every link seen, including those filled in by referenced objects.
     */
    public Map<String, CrossLink> getCrossLinkMap() {
        return crossLinkMap;
    }

    /**
     * Secondary topic ids in the order a HashSet keeps them, with duplicates removed.
     */
    public Set<String> getSecondaryTopics() {
        return secondaryTopicId;
    }
    /**
     * The last primary topic id seen, or null.
     */
    public String getTopicId() {
        return topicId;
    }

    /**
     * Non-empty block codes in document order; duplicates are kept.
     */
    public List<String> getBlockCodes() {
        return blockCodes;
    }

    /**
     * Null when the document had no metadata section.
     */
    public Map<String, String> getMetaDataMap() {
        return metaDataSectionMap;
    }


    /**
     * Returns a new list, so changes to it do not affect the parser's set.
     */
    public List<String> getSensitiveTopicIds() {
        return new ArrayList<String>(sensitiveTopicIds);
    }
}
