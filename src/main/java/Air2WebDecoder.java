/**
 * Turns a raw response into a readable status message by finding the first "<code>" tag and
 * mapping the three characters after it to fixed text. Null or empty input gives an empty string,
 * and a response without the tag gives a format message.
 */
public class Air2WebDecoder
{
	/**
	 * Decodes the response received       
	 */
	public static String decode(String response)
	{
		String decodedResponse = "";

		try
		{
			if(response != null && response.length() > 0)
			{
				// The status code is the three characters following <code>

				int index = response.indexOf("<code>");
				if(index != -1)
				{
					// For "<code>992</code>" this takes "992". If fewer than three characters
					// follow the tag, substring throws, and the result stays empty.
					String code = response.substring(index+6, index + 9);

					if("100".equals(code))
					{
						decodedResponse = "100 - Successful";
					}
					else if("992".equals(code))
					{
						decodedResponse = "992 - Invalid body";
					}
					else if("994".equals(code))
					{
						decodedResponse = "994 - Invalid reply_to";
					}
					else if("998".equals(code))
					{
						decodedResponse = "998 Invalid request";
					}
					else if("999".equals(code))
					{
						decodedResponse = "999 Internal error";
					}
					else
					{
						decodedResponse = "Unknown status code";
					}
				}
				else
				{
					decodedResponse = "Couldn't understande the response format";
				}
			}
		}
		catch (Exception exp) {
		}

		return decodedResponse;
	}

}
