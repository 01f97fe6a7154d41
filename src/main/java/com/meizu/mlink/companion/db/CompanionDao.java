package com.meizu.mlink.companion.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.meizu.mlink.companion.Companion;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.List;

@Dao
public abstract class CompanionDao {

    
    /** 
     * 删除给定的多个设备 
     * 
     * @param companions 要删除的设备实例数组 
     */ 
    @Delete
    public abstract void delete(Companion... companions);

    /** 
     * 根据给定的多条 {@link Companion#getCompanionId()} 删除相关配对设备信息 
     * 
     * @param companionIds 要删除的设备 id 数组 
     */ 
    @Query("DELETE FROM Companion WHERE companionId IN (:companionIds)")
    public abstract void delete(String... companionIds);

    /** 
     * 删除给定的多个设备 
     * 
     * @param companions 要删除的设备实例数组 
     */ 
    @Delete
    public abstract Completable deleteAsync(Companion... companions);

    /** 
     * 根据{@link Companion#getCompanionId()} 删除相关配对设备信息 
     * 
     * @param companionIds 要删除的多个 companion id 
     */ 
    @Query("DELETE FROM Companion WHERE companionId IN (:companionIds)")
    public abstract Completable deleteAsync(String... companionIds);

    /** 
     * 删除给定的 brAddress 设备 
     * 
     * @param brAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE brAddress = :brAddress")
    public abstract void deleteByBrAddress(String brAddress);

    /** 
     * 删除给定的 brAddress 设备 
     * 
     * @param brAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE brAddress = :brAddress")
    public abstract Completable deleteByBrAddressAsync(String brAddress);

    /** 
     * 删除给定的 leAddress 设备 
     * 
     * @param leAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE leAddress = :leAddress")
    public abstract void deleteByLeAddress(String leAddress);

    /** 
     * 删除给定的 leAddress 设备 
     * 
     * @param leAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE leAddress = :leAddress")
    public abstract Completable deleteByLeAddressAsync(String leAddress);

    /** 
     * 删除给定的 wifiAddress 设备 
     * 
     * @param wifiAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE wifiAddress = :wifiAddress")
    public abstract void deleteByWifiAddress(String wifiAddress);

    /** 
     * 删除给定的 wifiAddress 设备 
     * 
     * @param wifiAddress 要删除的设备地址 
     */ 
    @Query("DELETE FROM Companion WHERE wifiAddress = :wifiAddress")
    public abstract Completable deleteByWifiAddressAsync(String wifiAddress);

    /** 
     * 查询所有已配对设备 
     * 
     * @return 已配对设备列表 
     */ 
    @Query("SELECT * FROM Companion")
    public abstract List<Companion> getAllCompanions();

    /** 
     * 查询所有已配对设备，返回{@link Flowable} 
     * 
     * @return 返回一个{@link Flowable}对象实例 
     */ 
    @Query("SELECT * FROM Companion")
    public abstract Flowable<List<Companion>> getAllCompanionsAsync();

    /** 
     * 根据给定的{@link Companion#getBrAddress()} 查询指定的已配对设备 
     * 
     * @param brAddress BR 设备地址 
     * 
     * @return 指定地址的设备信息 
     */ 
    @Query("SELECT * FROM Companion WHERE brAddress = :brAddress LIMIT 1")
    public abstract Companion getCompanionByBrAddress(String brAddress);

    /** 
     * 根据给定的{@link Companion#getBrAddress()} 查询指定的已配对设备，返回{@link Flowable} 
     * 
     * @param brAddress BR 设备地址 
     * 
     * @return 返回{@link Flowable}实例 
     */ 
    @Query("SELECT * FROM Companion WHERE brAddress = :brAddress LIMIT 1")
    public abstract Flowable<Companion> getCompanionByBrAddressAsync(String brAddress);

    /** 
     * 根据给定的 id 查询已配对设备 
     * 
     * @param companionId companion id 
     * 
     * @return 返回 companion 实例 
     */ 
    @Query("SELECT * FROM Companion WHERE companionId = :companionId LIMIT 1")
    public abstract Companion getCompanionById(String companionId);

    /** 
     * 根据给定的 id 查询已配对设备，返回{@link Flowable} 
     * 
     * @param companionId companion id 
     * 
     * @return 返回{@link Flowable}实例 
     */ 
    @Query("SELECT * FROM Companion WHERE companionId = :companionId LIMIT 1")
    public abstract Flowable<Companion> getCompanionByIdAsync(String companionId);

    /** 
     * 根据给定的{@link Companion#getLeAddress()} 查询指定的已配对设备 
     * 
     * @param leAddress BLE 设备地址 
     * 
     * @return 指定地址的设备信息 
     */ 
    @Query("SELECT * FROM Companion WHERE leAddress = :leAddress LIMIT 1")
    public abstract Companion getCompanionByLeAddress(String leAddress);

    /** 
     * 根据给定的{@link Companion#getLeAddress()} 查询指定的已配对设备，返回{@link Flowable} 
     * 
     * @param leAddress BLE 设备地址 
     * 
     * @return 返回{@link Flowable}实例 
     */ 
    @Query("SELECT * FROM Companion WHERE leAddress = :leAddress LIMIT 1")
    public abstract Flowable<Companion> getCompanionByLeAddressAsync(String leAddress);

    /** 
     * 根据给定的{@link Companion#getWifiAddress()} 查询指定的已配对设备 
     * 
     * @param wifiAddress wifi 设备地址 
     * 
     * @return 指定地址的设备信息 
     */ 
    @Query("SELECT * FROM Companion WHERE wifiAddress = :wifiAddress LIMIT 1")
    public abstract Companion getCompanionByWifiAddress(String wifiAddress);

    /** 
     * 根据给定的{@link Companion#getWifiAddress()} 查询指定的已配对设备，返回{@link Flowable} 
     * 
     * @param wifiAddress wifi 设备地址 
     * 
     * @return 返回{@link Flowable}实例 
     */ 
    @Query("SELECT * FROM Companion WHERE wifiAddress = :wifiAddress LIMIT 1")
    public abstract Flowable<Companion> getCompanionByWifiAddressAsync(String wifiAddress);

    /** 
     * 根据给定多个 id 查询 companion 设备 
     * 
     * @param companionIds 指定多个 companion 设备的 id 
     * 
     * @return 返回 companion 实例列表 
     */ 
    @Query("SELECT * FROM Companion WHERE companionId IN (:companionIds)")
    public abstract List<Companion> getCompanionsByIds(String... companionIds);

    /** 
     * 根据给定多个 id 查询 companion 设备，返回{@link Flowable} 
     * 
     * @param companionIds 指定多个 companion 设备的 id 
     * 
     * @return 返回{@link Flowable}实例 
     */ 
    @Query("SELECT * FROM Companion WHERE companionId IN (:companionIds)")
    public abstract Flowable<List<Companion>> getCompanionsByIdsAsync(String... companionIds);

    /** 
     * 插入远程设备 
     * 
     * @param companions 要插入的远程设备数组 
     */ 
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Companion... companions);

    /** 
     * 插入远程设备，返回{@link Completable} 
     * 
     * @param companions 要插入的远程设备数组 
     * 
     * @return {@link  Completable} 实例 
     */ 
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract Completable insertAsync(Companion... companions);

    /** 
     * 刷新远程设备列表 
     * 
     * @param companions 要刷新的列表 
     */ 
    @Transaction
    public void refreshCompanions(Companion... companions) {
        removeAllCompanions();
        insert(companions);
    }


    /** 
     * 删除所有已配对设备 
     */ 
    @Query("DELETE FROM Companion")
    public abstract void removeAllCompanions();

    /** 
     * 删除所有已配对设备，返回{@link  Completable} 
     * 
     * @return {@link Completable} 实例 
     */ 
    @Query("DELETE FROM Companion")
    public abstract Completable removeAllCompanionsAsync();


    /** 
     * 更新设备信息 
     * 
     * @param companions 要更新的设备数组 
     */ 
    @Update
    public abstract void update(Companion... companions);

    /** 
     * 更新设备信息，返回{@link Completable} 
     * 
     * @param companions 要更新的设备数组 
     * 
     * @return {@link Completable}实例 
     */ 
    @Update
    public abstract Completable updateAsync(Companion... companions);

}
