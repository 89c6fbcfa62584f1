/*
 * Tracks a consumer's consent to one service: which service it is, which channel it came from, and
 * when it was accepted and revoked. isAccepted derives the current state by comparing the present
 * time with the two dates, and setAccepted writes those dates so that the derived state flips,
 * which makes the dates the only stored consent state. Jackson maps the fields in the same split
 * style as the other beans, with service and channel sent as integer ids and the dates passed
 * through the project date serializer and deserializer.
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
public class CIDConsumerService 
{
	public enum CIDServiceId
	{
		UNKNOWN(0),
		CIDServiceGeneralConditionsNestleBaby(1),
		CIDServiceEmail(2),
		CIDServiceNestleBrandInfo(3),
		CIDServicePartnerInfo(4),
		CIDServicePostalMail(5),
		CIDServicePhone(6);
		
		private int id;
		CIDServiceId(int id_) { id = id_; }
		public int getId() { return id; }
		
		@JsonCreator
	    public static CIDServiceId create(int id) // no need for @JsonProperty here
	    {
	        for (CIDServiceId g : CIDServiceId .values()) 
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
	
	private CIDServiceId  serviceId;
	private CIDConsumerApplication.CIDChannelId applicationId;      // Source of acceptation
	private Date          acceptanceDate;
	private Date          revocationDate;        // Null if the consumer has not revoke service

	/**
	 * Accepted means the current time lies after the acceptance date and before the revocation
	 * date, and a missing date leaves that side open. For example, accepted a day ago and revoked
	 * an hour from now gives true, while revoked an hour ago gives false. The result can change as
	 * time passes without any setter call.
	 */
	@JsonIgnore
	public boolean isAccepted()
	{
		Date acceptDate = getAcceptanceDate();
		Date refusedDate = getRevocationDate();
		boolean accepted = false;
		
		Date dateNow = new Date();
			
		// Guards the case where both dates are null, which would otherwise pass both open-ended
		// checks and read as accepted.
		if ((acceptDate != null) || (refusedDate != null))
		{
			if ((acceptDate == null) || dateNow.after(acceptDate))
			{
				if ((refusedDate == null) || dateNow.before(refusedDate))
				{
					accepted = true;
				}
			}
		}
		
		return accepted;
	}
	
	/**
	 * Does nothing when the derived state already matches. Accepting stamps the current time as
	 * the acceptance date and clears any revocation. Refusing only stamps the current time as the
	 * revocation date and keeps the earlier acceptance date.
	 */
	@JsonIgnore 
	public void setAccepted(boolean accepted)
	{
		// Reading the derived state first stops a repeated call from moving the existing dates
		// forward.
		boolean prevAccepted = isAccepted();
		
		if (accepted != prevAccepted)
		{
			Date dateNow = new Date();
			
			if (accepted)
			{
				acceptanceDate = dateNow;
				revocationDate = null;
			}
			else
			{
				revocationDate = dateNow;
			}
		}
	}
	
	@JsonIgnore
	public Date getAcceptanceDate()
	{
		return acceptanceDate;
	}
	
	@JsonProperty("ACCEPTANCE_DATE")
	@JsonSerialize(using = JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getAcceptanceDateSerializable()
	{
		return acceptanceDate;
	}
	
	@JsonProperty("acceptance_date")
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setAcceptanceDate(Date acceptanceDate)
	{
		this.acceptanceDate = acceptanceDate;
	}
	
	@JsonIgnore
	public Date getRevocationDate()
	{
		return revocationDate;
	}
	
	@JsonProperty("REVOCATION_DATE")
	@JsonSerialize(using = JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getRevocationDateSerializable()
	{
		return revocationDate;
	}
	
	@JsonProperty("revocation_date")
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setRevocationDate(Date revocationDate)
	{
		this.revocationDate = revocationDate;
	}
	
	@JsonIgnore
	public CIDServiceId getServiceId()
	{
		return serviceId;
	}
	
	/**
	 * Emits the service as its numeric id under SERVICE_ID, and an unknown incoming id becomes
	 * UNKNOWN through create.
	 */
	@JsonProperty("SERVICE_ID")
	private CIDServiceId getServiceIdSerializable()
	{
		return serviceId;
	}
	
	@JsonProperty("service_id")
	public void setServiceId(CIDServiceId serviceId)
	{
		this.serviceId = serviceId;
	}
	
	@JsonIgnore
	public CIDConsumerApplication.CIDChannelId getApplicationId()
	{ 
		return applicationId;
	}
	
	/**
	 * Uses the same APPLICATION_ID key and integer encoding as CIDConsumerApplication, and the
	 * value is read back from application_id.
	 */
	@JsonProperty("APPLICATION_ID")
	public CIDConsumerApplication.CIDChannelId getApplicationIdSerializable()
	{
		return applicationId;
	}
		
	@JsonProperty("application_id")
	public void setApplicationId(CIDConsumerApplication.CIDChannelId applicationId)
	{
		this.applicationId = applicationId;
	}
}
