/**
 * Geographic values found for one IP address by MaxMindExtension. Fields never set stay at their
 * defaults: null for the text values, 0 for latitude and longitude.
 */
public class MaxMindLocation
{
   private      float    m_latitude         = 0;
   private      float    m_longitude        = 0;
   private      String   m_zip_code         = null;
   private      String   m_area_code        = null;
   private      String   m_dma_code         = null;
   private      String   m_country          = null;
   private      String   m_city             = null;


   public MaxMindLocation()
   {
   }

   public float getLatitude()
   {
      return(m_latitude);
   }

   public void setLatitude(float latitude)
   {
      m_latitude = latitude;
   }

   public float getLongitude()
   {
      return(m_longitude);
   }

   public void setLongitude(float longitude)
   {
      m_longitude = longitude;
   }

   public String getZipCode()
   {
      return(m_zip_code);
   }

   public void setZipCode(String zipCode)
   {
      m_zip_code = zipCode;
   }

   public String getAreaCode()
   {
      return(m_area_code);
   }

   public void setAreaCode(String areaCode)
   {
      m_area_code = areaCode;
   }

   public String getDmaCode()
   {
      return(m_dma_code);
   }

   public void setDmaCode(String dmaCode)
   {
      m_dma_code = dmaCode;
   }

   public String getCountry()
   {
      return(m_country);
   }

   public void setCountry(String country)
   {
      m_country = country;
   }

   public String getCity()
   {
      return(m_city);
   }

   public void setCity(String city)
   {
      m_city = city;
   }
}
