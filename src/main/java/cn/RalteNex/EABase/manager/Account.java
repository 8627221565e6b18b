/*
 * Holds one player's two money balances read from a user_info row, with the UUID and, when built
 * from a Player, that Player. The constructors are protected, so accounts are made only within
 * this package.
 */
package cn.RalteNex.EABase.manager;

import cn.nukkit.Player;

import java.util.Map;
import java.util.UUID;

public class Account {
    private Player player;

    private UUID uuid;
    private int moneyA;
    private int moneyE;


    /**
     * @param player    需要传递账号绑定的Player
     * @param row       数据表内容
     */
    protected Account(Player player, Map<String, Object> row) {
        this(player.getUniqueId(), row);
        this.player = player;
    }

    /**
     * @param uuid      需要传递账号绑定的Player UUID
     * @param row       数据表内容
     */
    protected Account(UUID uuid, Map<String, Object> row) {
        // Both columns must be present as Integer; a missing value fails on unboxing and any other
        // type fails on the cast.
        this.moneyA = (Integer) row.get("money_a");
        this.moneyE = (Integer) row.get("money_e");
        this.uuid = uuid;
    }

    public boolean isOnline() {
        if (player == null) {
            return false;
        } else {
            return player.isOnline();
        }
    }

    /**
     * 获取Account绑定的Player实例,如果账号未绑定玩家则为null
     *
     * @return Account绑定的Player实例,如果账号未绑定玩家则为null
     */
    public Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMoneyA() {
        return moneyA;
    }

    public int getMoneyE() {
        return moneyE;
    }


}
