/*
 * Mutable description of a user's relation to a group, identified only by its integer code. Three
 * shared constants cover codes 10, 11 and 12, each with rank 0 and an empty name. Equality and
 * hashing both use the code alone, so instances that differ in name, rank, level or title still
 * compare equal when their codes match.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class UserGroupRelation
{
    public static final int OWNER = 10;
    public static final int MANAGER = 11;
    public static final int MEMBER = 12;
    /**
     * These shared instances can still be changed through the setters, so any setter call on one
     * is seen by every holder of that constant.
     */
    public static final UserGroupRelation OWNER_RELATION = new UserGroupRelation(OWNER, 0, "");
    public static final UserGroupRelation MANAGER_RELATION = new UserGroupRelation(MANAGER, 0, "");
    public static final UserGroupRelation MEMBER_RELATION = new UserGroupRelation(MEMBER, 0, "");

    private int code;
    private int rank;
    private int level;
    private String name;
    private String title;

    /**
     * The title stays null and the level stays 0 until their setters are called.
     */
    public UserGroupRelation(int code, int rank, String name)
    {
        this.name = name;
        this.rank = rank;
        this.code = code;
    }

    public String getTitle()
    {
        return title;
    }

    public int getLevel()
    {
        return level;
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getRank()
    {
        return rank;
    }

    /**
     * Only the code is compared, matching hashCode. Calling setCode on an instance already used as
     * a HashMap key or HashSet element leaves it filed under its old hash.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof UserGroupRelation
                && (((UserGroupRelation) obj).code == this.code);
    }

    @Override
    public int hashCode()
    {
        return this.code;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }
}
