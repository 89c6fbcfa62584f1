/*
 * Models a consumer's profile (address, contact details, locale and a deletion flag) together with
 * lists of babies, application registrations and service consents, all read from and written to
 * JSON by Jackson. It uses the same split as the other beans: setters take lower-case keys,
 * private annotated getters emit upper-case keys, and Jackson ignores the public getters. Three
 * lookup methods scan the nested lists for the first entry that matches a channel, a baby uuid or
 * a service. When the lists are read or written, each element is converted with its own class's
 * key mapping.
 */
package com.lanrevo.mealplanner.cid.backend.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanrevo.mealplanner.utils.JsonDateDeserializer;
import com.lanrevo.mealplanner.utils.JsonDateSerializer;

import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CIDConsumer 
{
	/**
	 * Starts false, and because it is a primitive it is always written as IS_DELETED, even when
	 * never set.
	 */
	private boolean                   isDeleted = false;
	private String                    addressLine1;             // label=“Adresse” // label = "Address"
	private String                    addressLine2;
	private String                    addressLine3;
	private String                    city;                // label =“Ville” // label = "City"
	private String                    addressCountryCode;       // label=“Pays” // label = "Country"
	private String                    zipCode;             // label=“Code postal” // label = "ZipCode"
	private Date                      dueDate;             // label=“Date prévisionnelle d’accouchement” // label = "Due date"
	private String                    firstName;           // label=“Prénom” // label = "First Name"
	private String                    lastName;            // label=“Nom” // label = "Last Name"
	private String                    phoneNum;            // label=“Téléphone” // label = "Phone"
	private String                    email;               // label=“Email” // label = "Email"   
	private String                    title;          		 // label=“Titre” // label = "Title"
	private Date                      lastUpdate;          // label=“Date de dernière mise-à-jour de l’enregistrement” // label = "Last update"
	private String                    preferredLocale;          // label=“Locale préférée” // label = "preferred locale"

	private List<CIDBaby>               babies;
	private List<CIDConsumerApplication> consumerApplications;
	private List<CIDConsumerService>     consumerServices;

	
	/**
	 * Returns the first application whose channel is the given constant. The comparison is by
	 * identity, which is exact for enum constants. Returns null for a null or empty list or when
	 * no entry has that channel, while a null channelId matches an entry whose channel is also
	 * null.
	 */
	public CIDConsumerApplication findConsumerApplication(CIDConsumerApplication.CIDChannelId channelId)
	{
		// The size check only returns early, since the loop below would also give null for an
		// empty list.
		if (consumerApplications == null || consumerApplications.size() == 0)
			return null;
		
		for (CIDConsumerApplication app : consumerApplications)
		{
			if (app.getChannelId() == channelId)
				return app;
		}
		
		return null;
	}
	
	/**
	 * Compares uuids ignoring case, so "AB12" finds a baby stored as "ab12". Returns the first
	 * hit, or null when the list is null or empty or nothing matches. A null babyUuid never
	 * matches, nor does a baby without a uuid.
	 */
	public CIDBaby findBaby(String babyUuid)
	{
		if (babies == null || babies.size() == 0)
			return null;
		
		for (CIDBaby baby : babies)
		{
			if (baby.getUuid() != null && baby.getUuid().equalsIgnoreCase(babyUuid))
				return baby;
		}
		
		return null;
	}
	
	/**
	 * Uses the same first-match scan as findConsumerApplication, keyed on the service constant.
	 * With duplicates only the earliest entry is returned, so two email entries yield the one
	 * listed first.
	 */
	public CIDConsumerService findConsumerService(CIDConsumerService.CIDServiceId serviceId)
	{
		if (consumerServices == null || consumerServices.size() == 0)
			return null;
		
		for (CIDConsumerService service : consumerServices)
		{
			if (service.getServiceId() == serviceId)
				return service;
		}
		
		return null;
	}
	
	@JsonIgnore
	public String getAddressLine1()
	{
		return addressLine1;
	}
	
	@JsonProperty("ADDRESS_LINE_1")
	private String getAddressLine1Serializable()
	{
		return addressLine1;
	}
	
	@JsonProperty("address_line_1")
	public void setAddressLine1(String addressLine1)
	{
		this.addressLine1 = addressLine1;
	}
	
	@JsonIgnore
	public String getAddressLine2()
	{
		return addressLine2;
	}
	
	@JsonProperty("ADDRESS_LINE_2")
	private String getAddressLine2Serializable()
	{
		return addressLine2;
	}
	
	@JsonProperty("address_line_2")
	public void setAddressLine2(String addressLine2)
	{
		this.addressLine2 = addressLine2;
	}
	
	@JsonIgnore
	public String getAddressLine3()
	{
		return addressLine3;
	}
	
	@JsonProperty("ADDRESS_LINE_3")
	private String getAddressLine3Serializable()
	{
		return addressLine3;
	}
	
	@JsonProperty("address_line_3")
	public void setAddressLine3(String addressLine3)
	{
		this.addressLine3 = addressLine3;
	}
	
	@JsonIgnore
	public String getCity()
	{
		return city;
	}
	
	@JsonProperty("CITY")
	private String getCitySerializable()
	{
		return city;
	}
	
	@JsonProperty("city")
	public void setCity(String city)
	{
		this.city = city;
	}
	
	@JsonIgnore
	public String getAddressCountryCode()
	{
		return addressCountryCode;
	}
	
	/**
	 * NON_EMPTY also drops an empty string here, so a country code of "" is omitted, while the
	 * other string fields drop only null.
	 */
	@JsonProperty("ADDRESS_COUNTRY_CODE")
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	private String getAddressCountryCodeSerializable()
	{
		return addressCountryCode;
	}
	
	@JsonProperty("address_country_code")
	public void setAddressCountryCode(String addressCountryCode)
	{
		this.addressCountryCode = addressCountryCode;
	}
	
	@JsonIgnore
	public Date getDueDate()
	{
		return null;
	}
	
	@JsonProperty("DUE_DATE")
	private Date getDueDateSerializable()
	{
		return null;
	}
	
	/**
	 * Unlike the other date setters this one has no custom deserializer, so Jackson's default Date
	 * handling applies to due_date.
	 */
	@JsonProperty("due_date")
	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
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
	public String getLastName()
	{
		return lastName;
	}
	
	@JsonProperty("LASTNAME")
	private String getLastNameSerializable()
	{
		return lastName;
	}
	
	@JsonProperty("lastname")
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	@JsonIgnore
	public String getPhoneNum()
	{
		return phoneNum;
	}
	
	@JsonProperty("PHONE_NUM")
	private String getPhoneNumSerializable()
	{
		return phoneNum;
	}
	
	@JsonProperty("phone_num")
	public void setPhoneNum(String phoneNum)
	{
		this.phoneNum = phoneNum;
	}
	
	@JsonIgnore
	public String getEmail()
	{
		return email;
	}
	
	/**
	 * The output key EMAIL_ADDRESS differs from the field name, and its input counterpart is
	 * email_address.
	 */
	@JsonProperty("EMAIL_ADDRESS")
	private String getEmailSerializable()
	{
		return email;
	}
	
	@JsonProperty("email_address")
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	@JsonIgnore
	public Date getLastUpdate()
	{
		return lastUpdate;
	}
	
	/**
	 * Writes through the project date serializer, and the setter reads last_update back through
	 * the matching deserializer, so both directions share one format.
	 */
	@JsonProperty("LAST_UPDATE")
	@JsonSerialize(using = JsonDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
	private Date getLastUpdateSerializable()
	{
		return lastUpdate;
	}
	
	@JsonProperty("last_update")
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setLastUpdate(Date lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}
	
	@JsonIgnore
	public String getPreferredLocale()
	{
		return preferredLocale;
	}
	
	@JsonProperty("PREFERRED_LOCALE")
	private String getPreferredLocaleSerializable()
	{
		return preferredLocale;
	}
	
	@JsonProperty("preferred_locale")
	public void setPreferredLocale(String preferredLocale)
	{
		this.preferredLocale = preferredLocale;
	}

	@JsonIgnore
	public String getTitle()
	{
		return title;
	}
	
	@JsonProperty("TITLE")
	private String getTitleSerializable()
	{
		return title;
	}
	
	@JsonProperty("title")
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	@JsonIgnore
	public String getZipCode()
	{
		return zipCode;
	}
	
	@JsonProperty("ZIPCODE")
	private String getZipCodeSerializable()
	{
		return zipCode;
	}
	
	@JsonProperty("zipcode")
	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}
	
	@JsonIgnore
	public boolean isDeleted()
	{
		return isDeleted;
	}
	
	@JsonProperty("IS_DELETED")
	public boolean isDeletedSerializable()
	{
		return isDeleted;
	}
	
	@JsonProperty("is_deleted")
	public void setDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}
	
	@JsonIgnore
	public List<CIDBaby> getBabies()
	{
		return babies;
	}
	
	/**
	 * Written under the capitalised key Babies but read from babies, and each element goes through
	 * CIDBaby's own key mapping.
	 */
	@JsonProperty("Babies")
	public List<CIDBaby> getBabiesSerializable()
	{
		return babies;
	}
	
	@JsonProperty("babies")
	public void setBabies(List<CIDBaby> babies)
	{
		this.babies = babies;
	}
	
	/**
	 * Emitted on every write as a fixed value with no backing field and no setter, so nothing
	 * incoming is stored for it.
	 */
	@JsonProperty("APP_COUNTRY_CODE")
    public String getAppCountryCode() {
        return "FR";
    }

	@JsonIgnore
	public List<CIDConsumerApplication> getConsumerApplications()
	{
		return consumerApplications;
	}
	
	/**
	 * Private output accessor for the application list under ConsumerApplications, and each entry
	 * is written with CIDConsumerApplication's keys.
	 */
	@JsonProperty("ConsumerApplications")
	private List<CIDConsumerApplication> getConsumerApplicationsSerializable()
	{
		return consumerApplications;
	}
	
	@JsonProperty("consumer_applications")	
	public void setConsumerApplications(List<CIDConsumerApplication> consumerApplications)
	{
		this.consumerApplications = consumerApplications;
	}

	@JsonIgnore
	public List<CIDConsumerService> getConsumerServices()
	{
		return consumerServices;
	}
	
	/**
	 * Private output accessor for the consent list under ConsumerServices, and each entry carries
	 * CIDConsumerService's keys and integer ids.
	 */
	@JsonProperty("ConsumerServices")
	private List<CIDConsumerService> getConsumerServicesSerializable()
	{
		return consumerServices;
	}
	
	@JsonProperty("consumer_services")
	public void setConsumerServices(List<CIDConsumerService> consumerServices)
	{
		this.consumerServices = consumerServices;
	}
}
