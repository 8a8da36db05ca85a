/*
 * Builds ticket search query strings from one shared FilterStatus, which must be set through
 * applyFilter or setFilterStatus before any build call. Each build method starts a fresh query in
 * the static queryBuilder and appends status criteria, sort and range in that order. The private
 * helpers all write into that builder, and they read and update the same FilterStatus: its
 * criterion counter, link flag and page. Because both the builder and the filter are static, one
 * build must finish before another starts.
 */
package app.gapp;

import gal.tic.gapp.elementos.FilterStatus;
import gal.tic.gapp.elementos.GlpiUser;

public class TicketSearchUrls {

    /**
     * Used by buildTicketUrl; BASE_SEARCH_URL_PLAIN is the same query without the forcedisplay
     * entries.
     */
    private static final String BASE_SEARCH_URL = "/search/Ticket?uid_cols=true&is_deleted=0" +
            "&forcedisplay[0]=21" +
            "&forcedisplay[1]=18" +
            "&forcedisplay[2]=19" +
            "&forcedisplay[3]=12" +
            "&forcedisplay[4]=3" +
            "&forcedisplay[5]=80" +
            "&forcedisplay[6]=15" +
            "&forcedisplay[7]=14" +
            "&forcedisplay[8]=30";

    private static final String BASE_SEARCH_URL_PLAIN = "/search/Ticket?uid_cols=true&is_deleted=0";
    /**
     * Replaced by each build method and appended to by every helper. A helper called outside a
     * build writes into the previous query, or fails while the builder is still null.
     */
    private static StringBuilder queryBuilder;

    // Logical link operators
    private static final String LINK_AND        = "AND";
    private static final String LINK_OR         = "OR";
    private static final String LINK_AND_NOT    = "AND-NOT";

    // Search types
    private static final String SEARCH_CONTAINS         = "contains";
    private static final String SEARCH_EQUALS           = "equals";
    private static final String SEARCH_NOT_EQUALS       = "notequals";
    private static final String SEARCH_LESS_THAN        = "lessthan";
    private static final String SEARCH_MORE_THAN        = "morethan";
    private static final String SEARCH_UNDER            = "under";
    private static final String SEARCH_NOT_UNDER        = "notunder";

    // Sort ordenation directions
    private static final String ORDER_DESC   =  "DESC";
    private static final String ORDER_ASC   =   "ASC";

    // Ticket status values
    private static final String STATUS_CODE_1 = "1";
    private static final String STATUS_CODE_2 = "2";
    private static final String STATUS_CODE_3 = "3";
    private static final String STATUS_CODE_4 = "4";
    private static final String STATUS_CODE_5 = "5";
    private static final String STATUS_CODE_6 = "6";

    private static final int STATUS_FIELD       =   12; // Status field
    private static final int ID_FIELD           =   2;
    private static final int TITLE_FIELD        =   3;
    private static final int KEY_FIELD          =   21;
    private static final int DATE_FIELD         =   15;
    private static final int ASSIGNEE_FIELD     =   4;
    private static final int REQUESTER_FIELD    =   5;
    private static final int LAST_UPDATE_FIELD  =   18;
    private static final int DATE_MOD_FIELD     =   19;
    private static final int ONE_FIELD          =   1;

    private static final org.threeten.bp.format.DateTimeFormatter DATE_FORMAT =
            org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Null until applyFilter or setFilterStatus runs; every helper dereferences it.
     */
    private static FilterStatus filterStatus = null;

    // Append dates to our search criteria
    private static void appendDateCriteria() {
        // Cases 1 and 3 have no break, so each also runs the case after it. Offset 1 adds an upper
        // and a lower bound on DATE_MOD_FIELD and offset 2 only the lower one. Offset 3 adds both
        // bounds on DATE_FIELD and offset 4 only the lower one. Any other offset adds nothing.
        switch (filterStatus.getOffset()) {
            case 1: {
                appendCriterion(LINK_AND, DATE_MOD_FIELD, SEARCH_LESS_THAN,
                        filterStatus.getEndDate().format(DATE_FORMAT));
            }
            case 2: {
                appendCriterion(LINK_AND, DATE_MOD_FIELD, SEARCH_MORE_THAN,
                        filterStatus.getStartDate().format(DATE_FORMAT));
                break;
            }
            case 3: {
                appendCriterion(LINK_AND, DATE_FIELD, SEARCH_LESS_THAN,
                        filterStatus.getEndDate().format(DATE_FORMAT));
            }
            case 4: {
                appendCriterion(LINK_AND, DATE_FIELD, SEARCH_MORE_THAN,
                        filterStatus.getStartDate().format(DATE_FORMAT));
                // Reached for offsets 3 and 4. Because appendSort runs after the status criteria,
                // such a query sorts on DATE_MOD_FIELD, and page 0 stays in the shared
                // FilterStatus for later builds.
                filterStatus.setPage(0);
                break;
            }
            default: {
                break;
            }
        } // End of switch
    }

    public static void applyFilter(FilterStatus newFilterStatus) {
        setFilterStatus(newFilterStatus);
    }

    private static void appendRange() {
        // Example: limit 0 and maxItems 20 give "&range=0-20".
        queryBuilder.append("&range=")
                .append(filterStatus.getLimit())
                .append("-")
                .append(filterStatus.getMaxItems());
    }

    /**
     * Each enabled status adds its status criterion and then its user and date criteria, so those
     * repeat once per enabled status. Example with new and pending enabled, nextLinkAnd true, kind
     * of user 1 and offset 0: AND status=1, AND assignee, OR status=4, AND assignee.
     */
    private static void appendStatusCriteria(GlpiUser customer) {
        // First, check the showNew element
        if (filterStatus.isShowNew()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_1);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        if (filterStatus.isShowAssigned()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_2);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        if (filterStatus.isShowPlanned()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_3);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        if (filterStatus.isShowPending()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_4);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        if (filterStatus.isShowSolved()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_5);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        if (filterStatus.isShowClosed()) {
            appendCriterion(takeLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CODE_6);
            appendUserCriteria(customer);
            appendDateCriteria();
        }
        // Makes the first status criterion of the next build join with AND again.
        filterStatus.setNextLinkAnd(true);
    }

    private static void appendUserCriteria(GlpiUser customer) {
        //Depending of kind of user
        switch(filterStatus.getKindOfUser()) {
            case 1: {
                appendAssigneeCriteria(customer);
                break;
            }
            case 2: {
                appendRequesterCriteria(customer);
                break;
            }
            case 0: doNothing();
        } // End of switch
    }

    private static void doNothing() {
    }

    private static void appendCriterion(String logicalOperatorConstant, int fieldConstant,
                                        String searchTypeConstant, String value) {
        // All four parameters share the counter's current index. Example: index 0, AND, field 12,
        // equals and "1" give
        // "&criteria[0][link]=AND&criteria[0][field]=12&criteria[0][searchtype]=equals&criteria[0][value]=1".
        // The value is appended without URL encoding.
        queryBuilder.append("&criteria[").append(filterStatus.getCounter()).append("]" +
                        "[link]=")
                .append(logicalOperatorConstant)
                .append("&criteria[").append(filterStatus.getCounter()).append("]" +
                        "[field]=")
                .append(fieldConstant).append("&criteria[")
                .append(filterStatus.getCounter()).append("][searchtype]=")
                .append(searchTypeConstant).append("&criteria[")
                .append(filterStatus.getCounter()).append("][value]=")
                .append(value);
        // Called only after all four parameters are written, so every parameter of this criterion
        // carries the same index.
        filterStatus.nextCounter();
    }

    /**
     * Returns AND once after nextLinkAnd is set, then OR until it is set again.
     */
    private static String takeLinkOperator() {
        String linkOperator;
        if (filterStatus.isNextLinkAnd()) {
            filterStatus.setNextLinkAnd(false);
            linkOperator = LINK_AND;
        }
        else {
            linkOperator = LINK_OR;
        }
        return linkOperator;
    }

    public static String buildTicketUrl(GlpiUser customer) {
        // Restarting the counter makes criteria indices begin at 0 for every ticket URL.
        filterStatus.setCounter(0);
        queryBuilder = new StringBuilder();
        queryBuilder.append(BASE_SEARCH_URL);
        appendStatusCriteria(customer);
        appendSort();
        appendRange();
        return queryBuilder.toString();
    }

    public static FilterStatus getFilterStatus() {
        return filterStatus;
    }

    private static void appendAssigneeCriteria(GlpiUser customer) {
        appendCriterion(LINK_AND, ASSIGNEE_FIELD, SEARCH_EQUALS, String.valueOf(customer.getUserId()));
    }

    /**
     * Stores the given object itself, so the counter, link flag and page changes made by the build
     * helpers are visible to whoever holds it.
     */
    public static void setFilterStatus(FilterStatus newFilterStatus) {
        filterStatus = newFilterStatus;
    }

    /**
     * Public, but it writes into the current queryBuilder, so it only makes sense during a build
     * after the criteria are appended.
     */
    public static void appendSort() {
        queryBuilder.append("&").append("sort=");
        // Page 0 sorts ascending unless sortReversed is set. Pages 1 and 2 sort descending unless
        // it is set. Any other page leaves "sort=" empty and adds no order.
        switch (filterStatus.getPage()) {
            case 0:
                queryBuilder.append(DATE_MOD_FIELD);
                queryBuilder.append("&order=").append(!filterStatus.isSortReversed() ? ORDER_ASC : ORDER_DESC);
                break;
            case 1:
                queryBuilder.append(TITLE_FIELD);
                queryBuilder.append("&order=").append(filterStatus.isSortReversed() ? ORDER_ASC : ORDER_DESC);
                break;
            case 2:
                queryBuilder.append(LAST_UPDATE_FIELD);
                queryBuilder.append("&order=").append(filterStatus.isSortReversed() ? ORDER_ASC : ORDER_DESC);
                break;
        }
    }

    public static String buildPlainUrl(GlpiUser customer) {
        // Unlike buildTicketUrl, this leaves the counter as it is, so criteria indices continue
        // from the FilterStatus's current value.
        queryBuilder = new StringBuilder();
        queryBuilder.append(BASE_SEARCH_URL_PLAIN);
        appendStatusCriteria(customer);
        appendSort();
        appendRange();
        return queryBuilder.toString();
    }

    private static void appendRequesterCriteria(GlpiUser customer) {
        appendCriterion(LINK_AND, REQUESTER_FIELD, SEARCH_EQUALS, String.valueOf(customer.getUserId()));
    }
}
