package com.ralnoro.email.webapps;

public class ScheduleSupport extends AbstractSupport {
	
	private String mobile;
	private String typeSelection;
	private String error;
	private String upload;
 
 /**
  * @return Returns the error.
  */
 public String getError() {
	 return error;
 }
 
 /**
  * @param error The error to set.
  */
 public void setError(String error) {
	 this.error = error;
 }
 
 

 /**
  * @return Returns the mobile.
  */
 public String getMobile() {
	 return mobile;
 }
 
 /**
  * @param mobile The mobile to set.
  */
 public void setMobile(String mobile) {
	 this.mobile = mobile;
 }
 
 /**
  * @return Returns the typeSelection.
  */
 public String getTypeSelection() {
	 return typeSelection;
 }
 
 /**
  * @param typeSelection The typeSelection to set.
  */
 public void setTypeSelection(String typeSelection) {
	 this.typeSelection = typeSelection;
 }


 /**
  * @return Returns the upload.
  */
 public String getUpload() {
	 return upload;
 }
 
 /**
  * @param upload The upload to set.
  */
 public void setUpload(String upload) {
	 this.upload = upload;
 }
 

}
