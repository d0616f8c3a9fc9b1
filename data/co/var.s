# Run to its end in one go before every new or loaded game: only commands that never pause (8 5 ;).
8say=0
8sms=0
