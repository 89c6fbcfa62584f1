/*
 * Records one registration of a consumer on a channel, with optional start and end dates, mapped
 * to JSON by Jackson. The channel travels as its integer id through the nested enum. Both dates
 * use the project date serializer on output and its deserializer on input. As in the other beans,
 * setters read lower-case keys and private getters write upper-case ones, and null dates are left
 * out of the output.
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
public class CIDConsumerApplication 
{
	/**
	 * Here UNKNOWN has id 4, after the real channels, whereas the other enums in these beans give
	 * UNKNOWN id 0. An incoming id such as 9 maps to UNKNOWN.
	 */
	public enum CIDChannelId 
	{
		CIDChannelMobileAppMINNestleBebeiOS(0),
		CIDChannelMobileAppMINNestleBebeAndroid(1),
		CIDChannelWebMINNestleBebe(2),
		CIDChannelMobileAppMINPregnancy(3),
		UNKNOWN(4);

		private int id;
		CIDChannelId(int id_) { id = id_; }
		public int getId() { return id; }
		
		@JsonCreator
	    public static CIDChannelId create(int id) // no need for @JsonProperty here
	    {
	        for (CIDChannelId g : CIDChannelId .values()) 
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

	private CIDChannelId channelId;
	/**
	 * Starts null so that, under the non-null rule, an unset date produces no START_DATE or
	 * END_DATE key.
	 */
	private Date         startDate = null;
	private Date         endDate = null;
	
	@JsonIgnore
	public CIDChannelId getChannelId()
	{
		return channelId;
	}
	
	/**
	 * Emits the channel as its numeric id through the enum's value method, under APPLICATION_ID.
	 */
	@JsonProperty("APPLICATION_ID")
	private CIDChannelId getChannelIdSerializable()
	{
		return channelId;
	}
	
	@JsonProperty("application_id")	
	public void setChannelId(CIDChannelId channelId)
	{
		this.channelId = channelId;
	}

	@JsonIgnore
	public Date getEndDate()
	{
		return endDate;
	}
	
	@JsonProperty("END_DATE")	
	@JsonSerialize(using=JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getEndDateSerializable()
	{
		return endDate;
	}
	
	@JsonProperty("end_date")
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	@JsonIgnore
	public Date getStartDate()
	{
		return startDate;
	}
	
	@JsonProperty("START_DATE")	
	@JsonSerialize(using=JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getStartDateSerilizable()
	{
		return startDate;
	}
	
	@JsonProperty("start_date")
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
