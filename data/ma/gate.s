# Event cells G (27,8) and (27,9): the SMS story unlock (script "|1", screen 127). A bought unlock
# sets sms = 1, saves and runs /5to9.s.
9sms=1,open
4The road east is sealed.,1500,false
|1
;
open:
4The road east is open.,1500,false
