/*
 * Stores app notifications in the app_notification table through the xUtils database object from
 * App.getInstance().getDb(). Static helpers create the table, delete by primary key, find by the
 * separate notificationId column, count unread rows, list everything newest first, and insert or
 * update rows. The haveRead flag, set through setHaveRead and written back with update, is what
 * getNotReadCount counts against. Database exceptions are caught inside each helper, so failures
 * come back as null, 0 or no effect.
 */
package com.zalraria.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.zalraria.common.AppConfig;
import com.zalraria.ui.App;

import java.util.Date;
import java.util.List;

@Table(name="app_notification")
public class Notification {
	@Id  
    private int id;
	@Column(column="notificationId")
	private int notificationId; 
	@Column(column="content")
	private String content; 
	@Column(column="haveRead")
	private boolean haveRead; 
	@Column(column="title")
	private String title; 
	@Column(column="createDate")
	private Date createDate; 
	
	/**
	 * Only this helper checks whether getDb() is null before using it, so it does nothing when no
	 * database is available.
	 */
	public static void createTableIfNotExist(){
		try {
			if(App.getInstance().getDb()!=null){
				App.getInstance().getDb().createTableIfNotExist(Notification.class);
			}
			
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes by the primary key id, not by notificationId. Only DbException is caught, so a null
	 * argument throws a NullPointerException to the caller.
	 */
	public static void delete(Notification notification){
		try {
			App.getInstance().getDb().deleteById(Notification.class, notification.getId());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the notificationId column rather than the primary key id. Returns the first match,
	 * or null when there is none or any exception occurs.
	 */
	public static Notification findById(int notificationId){
		Notification	notification = null;
		try{
			Selector sel = Selector.from(Notification.class)
					.where("notificationId", "=",notificationId );
			notification = App.getInstance().getDb().findFirst(sel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notification;
	}
	
	/**
	 * Loads every unread row and uses the list size as the count, across all users. The count is 0
	 * when there are none or the query fails.
	 */
	public static int getNotReadCount(){
		int count = 0;
		try {
			Selector sel = Selector.from(Notification.class).where("haveRead", "=", false );
			List<Notification> list = App.getInstance().getDb().findAll(sel);
			if(list!=null){
				count = list.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	public static List<Notification> getNotificationList(){
		List<Notification>	list = null;
		try{
			AppConfig.getInstance().getLastLoginUser();
			// A true flag sorts createDate in descending order, so the newest notification comes
			// first. All rows are returned, and a DbException leaves the result null.
			Selector sel = Selector.from(Notification.class).orderBy("createDate", true);
			list = App.getInstance().getDb().findAll(sel);
		} catch (DbException e) {
		}
		return list;
	}
		
	public static void save(Notification notification) {
		try {
			App.getInstance().getDb().save(notification);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * saveOrUpdate updates the row with this id if there is one and inserts it otherwise. This is
	 * how a changed haveRead flag is stored.
	 */
	public static void update(Notification notification) {
		try {
			App.getInstance().getDb().saveOrUpdate(notification);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public int getId() {
		return id;
	}
	public int getNotificationId() {
		return notificationId;
	}
	public String getTitle() {
		return title;
	}
	public boolean isHaveRead() {
		return haveRead;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public void setHaveRead(boolean haveRead) {
		this.haveRead = haveRead;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
