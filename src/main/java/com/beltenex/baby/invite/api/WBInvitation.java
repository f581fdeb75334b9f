/*
 * Holds one invitation's data as a Serializable object and converts it in both directions for the
 * invitation service. Outgoing, it builds string maps with lowerCamel keys, adding only non-null
 * fields and turning the role enum into text. Incoming, it maps the service's role text and
 * numeric status codes onto the two enums. The baby getters normalize stored text into fixed
 * values, with defaults for missing or unknown input.
 */
package com.beltenex.baby.invite.api;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WBInvitation implements Serializable{
    /**
     * These lowerCamel keys are used only in the outgoing maps; replies are read with the
     * capitalized keys in NetworkInvitationAPI.
     */
    public static String WBINVITATION_SERVICE_DEPENDENTID = "dependantId";
    public static String WBINVITATION_SERVICE_OWNERID = "ownerId";
    public static String WBINVITATION_SERVICE_FROM_NAME = "fromName";
    public static String WBINVITATION_SERVICE_COMMENT = "comment";
    public static String WBINVITATION_SERVICE_TOEMAILADDRESS = "toEmailAddress";
    public static String WBINVITATION_SERVICE_ROLE = "role";
    public static String WBINVITATION_SERVICE_RECIPIENT_NAME = "recepientName";
    public static String WBINVITATION_SERVICE_TOKENID = "tokenId";

    /**
     * getRoleToInt numbers these 0, 1 and 2 in this order, and getRoleString and setRoleByString
     * use the names without the prefix.
     */
    public enum WBInvitationRole {
        WBInvitationRoleReadWriteDelete,
        WBInvitationRoleReadWrite,
        WBInvitationRoleRead
    }

    /**
     * setStatus(int) yields only Sent, Accepted, Deleted or Expired; Ignored can be set only
     * through setStatus(WBInvitationStatus).
     */
    public enum WBInvitationStatus {
        WBInvitationSent,
        WBInvitationAccepted,
        WBInvitationIgnored,
        WBInvitationDeleted,
        WBInvitationExpired
    }

    /**
     * collaboratorOwnerId is filled by the parser from the same value as fromUserId; ownerId is
     * only sent, never parsed.
     */
    private String invitationId, toEmailAddress,fromEmailAddress,dependentName,comment,fromName,
            recipientName,fromUserId,dependentId, babyGender, babyRelationship, ownerId, token, collaboratorOwnerId,
            authCode;
    private WBInvitationRole role;
    private WBInvitationStatus status;

    /**
     * Kept as the raw service string; getBabyDOB parses it on each call.
     */
    private String babyDOB;

    /**
     * True only when the dependent name is "person deleted" in any case and no birth date was set.
     * For example, "Person Deleted" with a null date gives true, and the same name with any date
     * string gives false.
     */
    public boolean isDeleted() {
        if(this.dependentName != null
                && this.dependentName.equalsIgnoreCase("person deleted")
                && this.babyDOB == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always includes "sourceId" = "12" and adds only the non-null fields below. Unlike the send
     * map, it carries no dependentId or ownerId.
     */
    public Map<String, String> getUpdateInvitationDictionary() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("sourceId", "12");

        // Add email to params...
        if(toEmailAddress != null) {
            result.put(WBINVITATION_SERVICE_TOEMAILADDRESS, toEmailAddress);
        }

        // Add role to parmas
        if(role != null) {
            result.put(WBINVITATION_SERVICE_ROLE, getRoleString());
        }

        // Add comment to params
        if(comment != null) {
            result.put(WBINVITATION_SERVICE_COMMENT, comment);
        }

        // Add fromName request
        if(fromName != null) {
            result.put(WBINVITATION_SERVICE_FROM_NAME, fromName);
        }

        // Add recepientName request
        if(recipientName != null) {
            result.put(WBINVITATION_SERVICE_RECIPIENT_NAME, recipientName);
        }
        return result;
    }

    /**
     * Returns an empty map when the role is null, so the posted body is then {}.
     */
    public Map<String, String> getUpdateInvitationRoleDictionary() {
        Map<String, String> result = new HashMap<String, String>();

        // Add role to params
        if(role != null) {
            result.put("newRole", getRoleString());
        }
        return result;
    }

    /**
     * Like the update map, but it also carries the dependent and owner ids when they are set.
     */
    public Map<String, String> getMapForSendingInvitation() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("sourceId", "12");

        // Add email to params...
        if(toEmailAddress != null) {
            result.put(WBINVITATION_SERVICE_TOEMAILADDRESS, toEmailAddress);
        }

        // Add dependentId to params.
        if(dependentId != null) {
            result.put(WBINVITATION_SERVICE_DEPENDENTID, dependentId);
        }

        // Add role to parmas
        if(role != null) {
            result.put(WBINVITATION_SERVICE_ROLE, getRoleString());
        }

        // Add comment to params
        if(comment != null) {
            result.put(WBINVITATION_SERVICE_COMMENT, comment);
        }

        // Add fromName request
        if(fromName != null) {
            result.put(WBINVITATION_SERVICE_FROM_NAME, fromName);
        }

        // Add recepientName request
        if(recipientName != null) {
            result.put(WBINVITATION_SERVICE_RECIPIENT_NAME, recipientName);
        }

        // add owner id to the params
        if(ownerId != null) {
            result.put(WBINVITATION_SERVICE_OWNERID, ownerId);
        }

        return result;
    }

    /**
     * Returns -1 when no role is set.
     */
    public int getRoleToInt() {
        if(this.role != null) {
            switch (role) {
                case WBInvitationRoleReadWriteDelete:
                    return 0;
                case WBInvitationRoleReadWrite:
                    return 1;
                case WBInvitationRoleRead:
                    return 2;
            }
        }
        return -1;
    }

    /**
     * The switch throws NullPointerException on a null role, so callers must check role first, as
     * the three map builders do.
     */
    private String getRoleString() {
        String roleString = null;
        switch (role) {
            case WBInvitationRoleReadWriteDelete:
                roleString = "ReadWriteDelete";
                break;
            case WBInvitationRoleReadWrite:
                roleString = "ReadWrite";
                break;
            case WBInvitationRoleRead:
                roleString = "Read";
                break;
        }
        return roleString;
    }

    /**
     * @return InvitationId
     */
    public String getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }


    /**
     * @return ToEmailAddress
     */
    public String getToEmailAddress() {
        return toEmailAddress;
    }

    public void setToEmailAddress(String toEmailAddress) {
        this.toEmailAddress = toEmailAddress;
    }

    /**
     * @return FromEmailAddress
     */
    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

    /**
     * @return DependentName
     */
    public String getDependentName() {
        return dependentName;
    }

    public void setDependentName(String dependentName) {
        this.dependentName = dependentName;
    }

    /**
     * @return Role
     */
    public WBInvitationRole getRole(){
        return role;
    }

    public void setRole(WBInvitationRole role){
        this.role = role;
    }

    /**
     * @return Comment
     */
    public String getComment(){
        return comment;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    /**
     * @return FromName
     */
    public String getFromName(){
        return fromName;
    }

    public void setFromName(String fromName){
        this.fromName = fromName;
    }

    /**
     * @return RecipientName
     */
    public String getRecipientName(){
        return recipientName;
    }

    public void setRecipientName(String recipientName){
        this.recipientName = recipientName;
    }

    /**
     * @return FromUserId
     */
    public String getFromUserId(){
        return fromUserId;
    }

    public void setFromUserId(String fromUserId){
        this.fromUserId = fromUserId;
    }

    /**
     * @return DependentId
     */
    public String getDependentId(){
        return dependentId;
    }

    /**
     * Null is stored as "", so after this setter is called the getter never returns null.
     */
    public void setDependentId(String dependentId){
        if(dependentId == null) dependentId = "";
        this.dependentId = dependentId;
    }

    /**
     * @return OwnerId
     */
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return Status
     */
    public WBInvitationStatus getStatus(){
        return status;
    }

    public void setStatus(WBInvitationStatus status){
        this.status = status;
    }

    /**
     * @return Token
     */
    public String getToken(){
        return token;
    }

    public void setToken(String token){
        this.token = token;
    }

    public String getCollaboratorOwnerId() {
        return collaboratorOwnerId;
    }

    public void setCollaboratorOwnerId(String collaboratorOwnerId) {
        this.collaboratorOwnerId = collaboratorOwnerId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Trims the text and compares it in lower case, so " ReadWrite " selects ReadWrite. Null or
     * unmatched text leaves any earlier role unchanged.
     */
    public void setRoleByString(String role) {
        if(role != null) {
            if(role.trim().toLowerCase().equals("readwritedelete")) {
                this.role = WBInvitationRole.WBInvitationRoleReadWriteDelete;
            } else if (role.trim().toLowerCase().equals("readwrite")) {
                this.role = WBInvitationRole.WBInvitationRoleReadWrite;
            } else if (role.trim().toLowerCase().equals("read")) {
                this.role = WBInvitationRole.WBInvitationRoleRead;
            }
        }
    }


    /**
     * Codes come in pairs: 1–2 are Sent, 3–4 Accepted, 5–6 Deleted, and 7 Expired. For example, 4
     * gives Accepted, while 0 (the parser's default) or 8 clears the status to null.
     */
    public void setStatus(int statusCode) {
        switch (statusCode) {
            case 1:
            case 2:
                this.status = WBInvitationStatus.WBInvitationSent;
                break;
            case 3:
            case 4:
                this.status = WBInvitationStatus.WBInvitationAccepted;
                break;
            case 5:
            case 6:
                this.status = WBInvitationStatus.WBInvitationDeleted;
                break;
            case 7:
                this.status = WBInvitationStatus.WBInvitationExpired;
                break;
            default:
                this.status = null;
        }
    }

    /**
     * Returns the listed names in fixed capitalization, so "nanny" gives "Nanny". Null or any
     * unlisted value gives "Other".
     */
    public String getBabyRelationship() {
        if(this.babyRelationship != null) {
            if(this.babyRelationship.equalsIgnoreCase("Mother")) {
                return "Mother";
            } else if (this.babyRelationship.equalsIgnoreCase("Father")) {
                return "Father";
            } else if (this.babyRelationship.equalsIgnoreCase("Nanny")) {
                return "Nanny";
            } else if (this.babyRelationship.equalsIgnoreCase("Babysitter")) {
                return "Babysitter";
            } else if (this.babyRelationship.equalsIgnoreCase("Relative")) {
                return "Relative";
            } else if (this.babyRelationship.equalsIgnoreCase("Nurse")) {
                return "Nurse";
            } else if (this.babyRelationship.equalsIgnoreCase("Caregiver")) {
                return "Caregiver";
            }
        }
        return "Other";
    }

    /**
     * Null gives "MALE", and "m" in either case gives "MALE". Any other value, such as "f" or "x",
     * gives "FEMALE".
     */
    public String getBabyGender() {
        if(babyGender == null ) return "MALE";
        return babyGender.equalsIgnoreCase("m") ? "MALE" : "FEMALE";
    }

    /**
     * Expects month/day/year text. A null or unparsable value returns the current date, so callers
     * cannot tell a missing date from today. The parser is lenient by default, so "02/30/2020"
     * rolls over to 1 March 2020.
     */
    public Date getBabyDOB(){
        try {
            if(babyDOB == null) return new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            return sdf.parse(babyDOB);
        } catch (ParseException e) {
        } catch (NullPointerException n) {}
        return new Date();
    }

    /**
     * Returns the raw stored text, which may be null, unlike getBabyDOB.
     */
    public String getBabyDOBString(){
        return babyDOB;
    }

    public void setBabyDOB(String babyDOB){
        this.babyDOB = babyDOB;
    }

    public void setBabyGender(String babyGender) {
        this.babyGender = babyGender;
    }

    public void setBabyRelationship(String babyRelationship) {
        this.babyRelationship = babyRelationship;
    }

    /**
     * Filled by the parser from the "ToUserId" key; it is not sent in either outgoing map.
     */
    private String toUserId;

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserId() {
        return toUserId;
    }
}
