/*
 * Holds one baby record exchanged as JSON through Jackson, with a nested enum for the feeding
 * kind. Each field has a public getter that Jackson ignores, a private getter that writes an
 * upper-case key, and a setter that reads the matching lower-case key, so the same object reads
 * one naming style and emits another. The class-level rule leaves null fields out of the output.
 * The birth date goes through the project's own date serializer and deserializer.
 */
package com.lanrevo.mealplanner.cid.backend.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanrevo.mealplanner.utils.JsonDateDeserializer;
import com.lanrevo.mealplanner.utils.JsonDateSerializer;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CIDBaby 
{
	public static final int FEMALE  = 0;
	public static final int MALE    = 1;
	
	/**
	 * Maps the numeric feeding code used in the JSON to a constant, so the number is what is read
	 * and written, never the constant name.
	 */
	public enum CIDFeedingId
	{
		UNKNOWN(0),
		CIDFeedingBreast(1),
		CIDFeedingBottle(2),
		CIDFeedingMixed(3);

		private int id;
		CIDFeedingId(int id_) { id = id_; }
		public int getId() { return id; }
		
		@JsonCreator
	    public static CIDFeedingId create(int id) // no need for @JsonProperty here
	    {
	        // Scans the four constants in order. An id with no match, such as 7, falls back to
	        // UNKNOWN instead of failing the parse.
	        for (CIDFeedingId g : CIDFeedingId .values()) 
	        {
	            if (g.getId() == id) 
	                return g;
	        }
	        return UNKNOWN;
	    }
		
	    @JsonValue
	    public int value() 
	    {
	        return id;
	    }
	}
	
	private String      uuid;
	private Date        birthDate;
	private String      firstName;
	private boolean     gender;       // false: female, true: male
	private CIDFeedingId feedingId;

	@JsonIgnore
	public String getUuid()
	{
		return uuid;
	}
	
	/**
	 * This is the output side of the uuid. It is private but Jackson still uses it because of its
	 * explicit annotation, and input arrives through baby_id on the setter below.
	 */
	@JsonProperty("BABY_ID")
	private String getUuidSerializable()
	{
		return uuid;
	}
	
	@JsonProperty("baby_id")
	public void setUuid(String uuid_) 
	{
		uuid = uuid_;
	}

	@JsonIgnore
	public Date getBirthDate()
	{
		return birthDate;
	}
	
	@JsonProperty("BIRTHDATE")
	@JsonSerialize(using = JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getBirthDateSerializable()
	{
		return birthDate;
	}
	
	/**
	 * The incoming birthdate text is converted by the project deserializer, and the same format is
	 * written back by the serializer on BIRTHDATE.
	 */
	@JsonProperty("birthdate")
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setBirthDate(Date birthDate) 
	{
		this.birthDate = birthDate;
	}

	@JsonIgnore
	public String getFirstName()
	{
		return firstName;
	}
	
	@JsonProperty("FIRSTNAME")
	private String getFirstNameSerializable()
	{
		return firstName;
	}
	
	@JsonProperty("firstname")
	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	@JsonIgnore
	public boolean isGender() 
	{
		return gender;
	}
	
	/**
	 * Boxes the primitive field, so the value is never null and GENDER is always emitted despite
	 * the non-null rule, as false when never set.
	 */
	@JsonProperty("GENDER")
	private Boolean isGenderSerializable() 
	{
		return gender;
	}
	
	@JsonProperty("gender")
	public void setGender(boolean gender) 
	{
		this.gender = gender;
	}

	@JsonIgnore
	public CIDFeedingId getFeedingId() 
	{
		return feedingId;
	}
	
	@JsonProperty("FEEDING_ID")
	private CIDFeedingId getFeedingIdSerializable() 
	{
		return feedingId;
	}
	
	@JsonProperty("feeding_id")
	public void setFeedingId(CIDFeedingId feedingId) 
	{
		this.feedingId = feedingId;
	}
}
