/*
 * Declares the server's REST API as a Retrofit interface, where each method maps to one HTTP verb
 * and a path under /api/1. @Path values fill the braces in the URL, @Query values are appended to
 * it, @Field values are sent form-encoded and @Part values are sent as multipart. Every method
 * returns void and delivers its result through the MyCallback passed last, typed to the model the
 * body is parsed into, or to the raw Response where no model is used. Many methods post to
 * /api/1/application/{id} and differ only in which fields they send, so the server receives just
 * the fields of the overload that was called.
 */
package net.renladex.lib.core;

import net.rallalia.mobi.model.AddAnswerModel;
import net.rallalia.mobi.model.AddNewPictureModel;
import net.rallalia.mobi.model.AddNoteModel;
import net.rallalia.mobi.model.AddSignatureModel;
import net.rallalia.mobi.model.AgreementModel;
import net.rallalia.mobi.model.AllUserModel;
import net.rallalia.mobi.model.AvailableJobsModel;
import net.rallalia.mobi.model.DocumentListModel;
import net.rallalia.mobi.model.DocumentModel;
import net.rallalia.mobi.model.DownloadDocumentModel;
import net.rallalia.mobi.model.DownloadPictureModel;
import net.rallalia.mobi.model.GetSignatureModel;
import net.rallalia.mobi.model.InvoiceModel;
import net.rallalia.mobi.model.LocationModel;
import net.rallalia.mobi.model.NoteModel;
import net.rallalia.mobi.model.PictureModelNew;
import net.rallalia.mobi.model.PostAuthAccessModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.PushTokenModel;
import net.rallalia.mobi.model.QuestionModel;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.TaskListModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.model.WorkOrderModel;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Retrofit endpoint definitions for the REST API
 */
public interface RestService {

	// Login Api call
	@FormUrlEncoded
	@POST("/api/1/auth/token")
	public void getUserToken(@Field("username") String username,
							 @Field("passhash") String passhash,
							 MyCallback<PostAuthTokenModel> response);

	// Login Api call
	@POST("/api/1/auth/access")
	public void getAccessToken(MyCallback<PostAuthAccessModel> response);

	//Sign Up Api call
	@FormUrlEncoded
	@POST("/api/1/user")
	public void getUser(@Field("fname") String firstname,
						@Field("lname") String lastname,
						@Field("company") String companyName,
						@Field("refer") String referedBy,
						@Field("email") String userEmail,
						@Field("phone") String phoneNumber,
						@Field("alt_phone") String alternatePhoneNumber,
						@Field("fax") String faxNumber,
						@Field("username") String userName,
						@Field("password") String userPassword,
						@Field("create_token") String token,
						MyCallback<UserModel> response);

	//send push token
	@FormUrlEncoded
	@POST("/api/1/pushtoken")
	public void sendPushToken(@Field("platform") String platform,
							  @Field("deviceid") String deviceId,
							  @Field("regtoken") String regToken,
							  MyCallback<PushTokenModel> response);

	//send location update
	@FormUrlEncoded
	@POST("/api/1/location")
	public void postLocation(@Field("lat") double latitude,
							 @Field("lng") double longitude,
							 MyCallback<LocationModel> response);

	//GetWorkOrder
	@GET("/api/1/workorder")
	public void getWorkOrder(@Query("summary")Integer flag,
							 MyCallback<WorkOrderModel> response);

	//GetWorkOrder by project manager
	@GET("/api/1/workorder")
	public void getWorkOrder(@Query("project_mgr_id")String projectMgrId, @Query("summary")Integer flag,
							 MyCallback<WorkOrderModel> response);

	//GetWorkOrderDetails
	@GET("/api/1/workorder/{id}/basic")
	public void getDetails(@Path("id") String id,
						   MyCallback<WO_DetailsModel> response);

	//GetInvoice
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/invoice")
	public void getInvoice(@Path("id") String id,
						   @Field("invoice_number")String invoice_number,
						   MyCallback<InvoiceModel> response);

	//GetSites
	@GET("/api/1/site")
	public void getSites(MyCallback<SiteModel> response);

	//GetSiteById
	@GET("/api/1/site/{id}")
	public void getSiteById(@Path("id") String id, MyCallback<SiteModel> response);

	//GetAllUsers
	@GET("/api/1/user")
	public void getAllUsers(@Query("role") String role,
							MyCallback<AllUserModel> response);

	//GetJobs
	@GET("/api/1/job")
	public void getJobs(@Query("summary") Integer flag,
						MyCallback<AvailableJobsModel> response);

	//GetJobsById
	@GET("/api/1/job")
	public void getJobs(@Query("ids")String ids,
						@Query("summary") Integer flag,
						MyCallback<AvailableJobsModel> response);

	//GetJobAgreement
	@FormUrlEncoded
	@POST("/api/1/job/{id}")
	public void getJobAgreementStatus(@Path("id") String woId,
									  @Field("status") String agree,
									  @Field("bid") String bid,
									  MyCallback<Response> response);

	//GetSignon
	@POST("/api/1/workorder/{id}/signon")
	public void getSignOn(@Path("id") String id,
						  MyCallback<Response> response);

	//AddNewNote
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/note")
	public void getToAddNotes(@Path("id") String id,
							  @Field("note") String addNote,
							  @Field("visibility") String visibility,
							  MyCallback<AddNoteModel> response);

	//NoteList
	@GET("/api/1/workorder/{id}/note")
	public void getNoteList(@Path("id") String id,
							MyCallback<NoteModel> response);

	//AddNewPicture
	@Multipart
	@POST("/api/1/workorder/{id}/picture")
	public void getToAddNewPicture(@Path("id") String id,
								   @Part("image") TypedFile addPicture,
								   @Part("comment") String addImageName ,
								   MyCallback<AddNewPictureModel> response);

	//GetPicture
	@GET("/api/1/workorder/{id}/picture/{pictureid}")
	public void getPicture(@Path("id") String id,
						   @Path("pictureid") String pictureid,
						   MyCallback<DownloadPictureModel> response);

	//GetPictures
	@GET("/api/1/workorder/{id}/picture")
	public void getPictures(@Path("id") String id,
							MyCallback<PictureModelNew> response);

	//DeletePicture
	@DELETE("/api/1/workorder/{id}/picture/{pictureid}")
	public void deletePicture(@Path("id") String id,
							  @Path("pictureid") String pictureid,
							  MyCallback<Response> response);

	//AddSignature
	@Multipart
	@POST("/api/1/workorder/{id}/signature")
	public void getToAddSignature(@Path("id") String id,
								  @Part("image") TypedFile addSignature,
								  @Part("name") String signeduserName,
								  MyCallback<AddSignatureModel> response);

	//GetSignature
	@GET("/api/1/workorder/{id}/signature")
	public void getSignautre(@Path("id") String id,
							 MyCallback<GetSignatureModel> response);

	//GetSignOff
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/signoff")
	public void getSignOff(@Path("id") String id,
						   @Field("status") String signoff,
						   MyCallback<Response> response);

	//GetQuestion
	@GET("/api/1/workorder/{id}/question")
	public void getQuestions(@Path("id") String id,
							 MyCallback<QuestionModel> response);

	//AddAnswer
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/question/{questionid}")
	public void getToAddAnswer(@Path("id") String id,
							   @Path("questionid") String questionId,
							   @Field("answer") String answer,
							   MyCallback<AddAnswerModel> response);

	//GetTasks
	@GET("/api/1/workorder/{id}/task")
	public void getTasks(@Path("id") String id,
						 MyCallback<TaskListModel> response);

	//PostTask
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/task/{taskid}")
	public void postTasks(@Path("id") String id,
						  @Path("taskid") String taskid,
						  @Field("approved") String approved,
						  MyCallback<Response> response);

	// Get UserInfo
	@GET("/api/1/user/{id}")
	public void getUserInfo(@Path("id") String id, MyCallback<UserInfoModel> response);

	//GetDocuments_All
	@GET("/api/1/workorder/{id}/document")
	public void getDocument(@Path("id") String id,
							MyCallback<DocumentListModel> response);

	//GetDocuments by Id
	@GET("/api/1/workorder/{id}/document/{docid}")
	public void getDocument(@Path("id") String id,@Path("docid") String docid,
							MyCallback<DownloadDocumentModel> response);

	@Multipart
	@POST("/api/1/workorder/{id}/document")
	public void getToUploadDocument(@Path("id") String id,
									@Part("file") TypedFile adddoc,
									@Part("type") String type,
									@Part("note") String note,
									MyCallback<DocumentModel> response);


	// Business Info
	@FormUrlEncoded
	@POST("/api/1/application/{id}")
	public void postApplicationDataBusinessInfo(@Path("id") String id, @Field("dba") String dba, @Field("street") String street,
												@Field("city") String city, @Field("state") String state, @Field("country") String country,
												@Field("zip") String zip, @Field("business") String business, @Field("years") String years,
												@Field("numtechs") String numTechs, @Field("techs_are_employees") String areEmployees,
												@Field("references") String references, @Field("has_insurance") String hasInsurance,
												@Field("felon") String felon, @Field("felony") String felony,
												@Field("servicearea") String serviceArea, @Field("multi_dispatch") String multiDispatch,
												MyCallback<Response> response);

	// Skills
	@FormUrlEncoded
	@POST("/api/1/application/{id}")
	public void postApplicationDataSkills(@Path("id") String id, @Field("skills") String skills,
										  MyCallback<Response> response);

	// Update Documents: w9 and photo, workers comp exempt
	@Multipart
	@POST("/api/1/application/{id}")
	public void postApplicationDataDocuments(@Path("id") String id, @Part("doc_w9") TypedFile doc_w9,
											 @Part("photo") TypedFile photo,
											 @Part("exempt_workerscomp") String exempt_workerscomp,
											 MyCallback<Response> response);

	// Update Documents: insurance, w9 and photo, workers comp exempt
	@Multipart
	@POST("/api/1/application/{id}")
	public void postApplicationDataDocuments(@Path("id") String id, @Part("doc_insurance") TypedFile doc_insurance,
											 @Part("doc_w9") TypedFile doc_w9, @Part("photo") TypedFile photo,
											 @Part("exp_insurance") String exp_insurance,
											 @Part("exempt_workerscomp") String exempt_workerscomp,
											 MyCallback<Response> response);

	// Update Documents: workers comp, w9 and photo
	@Multipart
	@POST("/api/1/application/{id}")
	public void postApplicationDataDocuments(@Path("id") String id, @Part("doc_workerscomp") TypedFile doc_workerscomp,
											 @Part("doc_w9") TypedFile doc_w9, @Part("photo") TypedFile photo,
											 @Part("exp_workerscomp") String exp_workerscomp,
											 MyCallback<Response> response);

	// Update Document with Sign
	@Multipart
	@POST("/api/1/application/{id}")
	public void postApplicationDataDocuments(@Path("id") String id,@Part("doc_workerscomp") TypedFile doc_workerscomp,
											 @Part("doc_insurance") TypedFile doc_insurance, @Part("doc_w9") TypedFile doc_w9,
											 @Part("photo") TypedFile photo, @Part("exp_insurance") String exp_insurance,
											 @Part("exp_workerscomp") String exp_workerscomp,
											 MyCallback<Response> response);

	// HSE Agreement Sign
	@FormUrlEncoded
	@POST("/api/1/application/{id}")
	public void postApplicationDataHSEAgreement(@Path("id") String id, @Field("hseagree_name") String hseagree_name,
												MyCallback<Response> response);

	// Tech Agreement Sign
	@FormUrlEncoded
	@POST("/api/1/application/{id}")
	public void postApplicationDataTechAgreement(@Path("id") String id, @Field("techagree_name") String techagree_name,
												 MyCallback<Response> response);

	// Tool Agreement Sign
	@FormUrlEncoded
	@POST("/api/1/application/{id}")
	public void postApplicationDataToolAgreement(@Path("id") String id, @Field("toolagree_name") String toolagree_name,
												 MyCallback<Response> response);

	// GET HSE Agreement
	@GET("/api/1/application/{id}/hseagreement")
	public void getHSEAgreement(@Path("id") String id, MyCallback<AgreementModel> response);

	// GET Tech Agreement
	@GET("/api/1/application/{id}/techagreement")
	public void getTechAgreement(@Path("id") String id, MyCallback<AgreementModel> response);

	// GET Tool Agreement
	@GET("/api/1/application/{id}/toolagreement")
	public void getToolAgreement(@Path("id") String id, MyCallback<AgreementModel> response);

	// Get Application Status
	@GET("/api/1/application/{id}")
	public void getApplicationStatus(@Path("id") String id,
									 MyCallback<Response> response);

	// Application Submit
	@POST("/api/1/application/{id}/submit")
	public void postApplicationSubmit(@Path("id") String id,
									  MyCallback<Response> response);

	// Create Application: the files go as parts, so every field does too
	@Multipart
	@POST("/api/1/application/{id}")
	public void postApplicationData(@Path("id") String id, @Part("dba") String dba, @Part("street") String street,
			@Part("city") String city, @Part("state") String state, @Part("country") String country,
			@Part("zip") String zip, @Part("business") String business, @Part("years") String years,
			@Part("numtechs") String numtechs, @Part("techs_are_employee") String techsAreEmployee,
			@Part("references") String references, @Part("has_insurance") String hasInsurance,
			@Part("felon") String felonYes, @Part("felony") String felonNo,
			@Part("servicearea") String servicearea, @Part("multi_dispatch") String multiDispatch,
			@Part("hseagree_name") String hseagreeName, @Part("techagree_name") String techagreeName,
			@Part("toolagree_name") String toolagreeName, @Part("skills") String skills,
			@Part("doc_workerscomp") TypedFile docWorkersComp, @Part("doc_w9") TypedFile docW9
			, @Part("exp_workerscomp") String expWorkersComp, @Part("exp_insurance") String expInsurance,
			@Part("photo") TypedFile photo,
			MyCallback<Response> response);

	//Update ETA
	@FormUrlEncoded
	@POST("/api/1/workorder/{id}/eta")
	public void postInstallETA(@Path("id") String id, @Field("delay") String delay,
							   @Field("reason") String reason,
							   MyCallback<Response> response);

}
