-- KEYS[1] the set; ARGV[1] a temporary key name, not needed here; ARGV[2..] the members.
-- 1 when the set holds every member, else 0.
for i = 2, #ARGV do
    if redis.call('sismember', KEYS[1], ARGV[i]) == 0 then
        return 0
    end
end
return 1
