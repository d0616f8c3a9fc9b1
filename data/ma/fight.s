# Event cells B (20,8) and (20,9): a battle against 2 or 3 wolves and bandits on every entry.
# 'D' ends the script (loadBattleScene clears the line list), so nothing may follow it.
4Bandits block the road!,1000,false
r3
e2,4,5
D
